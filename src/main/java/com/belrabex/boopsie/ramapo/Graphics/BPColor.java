/*
 * Pairs an RGB colour with its HSV form, with hue in degrees and saturation and value in percent.
 * Both constructors derive HSV from RGB, and setHSV derives RGB back from HSV. getColor packs the
 * channels as 0xRRGGBB with no alpha.
 */
package com.belrabex.boopsie.ramapo.Graphics;

class BPColor
{
	public	int		_r;
	public	int		_g;
	public	int		_b;
	public	int		_h;
	public	int		_s;
	public	int		_v;

	public BPColor(int r, int g, int b)
	{
		_r = r;
		_g = g;
		_b = b;
		computeHSV();
	}

	public BPColor(int iColor)
	{
		// The top alpha byte is discarded.
		_b = (iColor)&0xFF;
		_g = (iColor>>8)&0xFF;
		_r = (iColor>>16)&0xFF;
		computeHSV();
	}
	
	public int getColor()
	{
		return (_r<<16)|(_g<<8)|(_b);
	}

	public void setHSV(int h, int s, int v)
	{
		_h = h;
		_s = s;
		_v = v;
		computeRGB();
	}

	private void computeRGB()
	{
		if (_s == 0.0f)
		{
			_g = _b = _r = (int)(255.0*(_v/100.0f));
		}
		else
		{
			final double s = _s/100.0f;
			final double v = _v/100.0f;
			// s1 is the smallest channel. With h=30, s=50, v=100, s1=127, so case 0 gives r=255,
			// g=(255-127)*0.5+127=191 and b=127.
			int s1 = (int)((1-s)*255.0*v);
			// Each case is a 60-degree sector. A hue of 360 or more matches none, leaving the RGB
			// fields unchanged.
			switch ((int)((_h/60.0f)))
			 {
			 case 0:
				 _r = (int)(255.0*v);
				 _g = (int)(((255.0*v-s1)*(_h/60.0f))+s1);
				 _b = s1;
				 break;
			 case 1:
				 _r = (int)(((255.0*v-s1)*(1-_h%60/60.0F)+s1));
				 _g = (int)(255*v);
				 _b = s1;
				 break;
			 case 2:
				 _r = s1;
				 _g = (int)(255*v);
				 _b = (int)(((255.0*v-s1)*(_h%60/60.0F)+s1));
				 break;
			 case 3:
				 _r = s1;
				 _g = (int)(((255.0*v-s1)*(1-_h%60/60.0F)+s1));
				 _b = (int)(255.0*v);
				 break;
			 case 4:
				 _r = (int)(((255.0*v-s1)*(_h%60/60.0F)+s1));
				 _g = s1;
				 _b = (int)(255.0*v);
				 break;
			 case 5:
				 _r = (int)(255.0*v);
				 _g = s1;
				 _b = (int)(((255.0*v-s1)*(1-_h%60/60.0F)+s1));
				 break;
			 }
		}
	}

	private void computeHSV()
	{
	    int max; // maximum RGB component
	    int min; // minimum RGB component
	    short hg; // hue in degrees, may be negative before wrapping

	    max = _r > _g ? _r : _g;
	    if (_b > max) max = _b;

	    min = _r < _g ? _r : _g;
	    if (_b < min) min = _b;

	    int delta = max-min;
	    if (max == 0)
	    {
	    	// black
	    	_s = _v = _h = 0;
	    }
    	else
        {
    		// With (255,128,0): max=255 and delta=255 give v=100 and s=100, and the red branch
    		// gives hg=(short)(60*128/255)=30.
    		_v = (int)((max/255.0)*100);
            _s = (int)((delta / (double)max)*100);
	        if (_r == max)		hg = (short)(60*((_g-_b)/(double)delta));
	        else if (_g == max)	hg = (short)(60*(2+((_b-_r)/(double)delta)));
	        else			hg = (short)(60*(4+((_r-_g)/(double)delta)));
            // A negative hue wraps: (255,0,128) gives hg=-30, stored as 330.
            if (hg < 0)	_h = (hg+360);
            else		_h = hg;
        }
	}
}
