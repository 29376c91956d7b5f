/*
 * Records what the app writes to the contacts provider in an in-memory provider, then checks the
 * stored rows. Before each test both static lists are emptied and the provider is registered again
 * under the contacts authority. The tests reach the contact code either through a row's "Add to
 * contacts" menu entry or through a vcard link followed in the hosted browser. The first test also
 * checks that cancelling the contact edit screen deletes the added contact and its rows.
 */
package com.belrabex.boopsie.ramapo.view;

import static com.belrabex.boopsie.ramapo.AppDriver.click;
import static com.belrabex.boopsie.ramapo.AppDriver.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.belrabex.boopsie.ramapo.AppDriver;
import com.belrabex.boopsie.ramapo.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * A VCard action adds a contact through the contacts provider and opens it; cancelling the contact
 * screen deletes it again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactTest
{
	/** The system's contacts provider, played in memory: raw contacts and their data rows. */
	public static class Contacts extends ContentProvider
	{
		/**
		 * Ids of raw contacts still present; insert numbers them 1, 2, ... from the list's size,
		 * so the first contact after a clear gets id 1.
		 */
		static final List<Long> sRaw = new ArrayList<Long>();
		/**
		 * Every data row as inserted, held as a copy made with the ContentValues copy constructor.
		 */
		static final List<ContentValues> sData = new ArrayList<ContentValues>();

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

		/**
		 * Only the exact RawContacts content URI makes a new contact; every other URI is stored as
		 * a data row, and its returned id is the data list's new size.
		 */
		public Uri insert(Uri uri, ContentValues v)
		{
			if (uri.equals(ContactsContract.RawContacts.CONTENT_URI))
			{
				sRaw.add((long)sRaw.size() + 1);
				return ContentUris.withAppendedId(uri, sRaw.size());
			}
			sData.add(new ContentValues(v));
			return ContentUris.withAppendedId(uri, sData.size());
		}

		/**
		 * Takes the raw contact id from the end of the URI and drops each data row whose
		 * RAW_CONTACT_ID matches it. It returns 1 if that id was present and 0 otherwise. Because
		 * id is a boxed Long, sRaw.remove removes by value rather than by index, and id.equals
		 * keeps rows lacking the column (null) from matching.
		 */
		public int delete(Uri uri, String s, String[] a)
		{
			Long id = ContentUris.parseId(uri);
			sData.removeIf(cv -> id.equals(cv.getAsLong(ContactsContract.Data.RAW_CONTACT_ID)));
			return sRaw.remove(id) ? 1 : 0;
		}
	}

	@Before
	public void contactsProvider()
	{
		// The lists are static, so they are emptied here to make each test start with no contacts
		// and with ids counting from 1.
		Contacts.sRaw.clear();
		Contacts.sData.clear();
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Returns the column from the first stored data row of that MIME type, or null when there is
	 * none.
	 */
	private static String value(String sMimeType, String sColumn)
	{
		for (ContentValues cv : Contacts.sData)
			if (sMimeType.equals(cv.getAsString(ContactsContract.Data.MIMETYPE)))
				return cv.getAsString(sColumn);
		return null;
	}

	@Test
	public void vcardActionAddsTheRowAsAContactAndCancelRemovesIt() throws Exception
	{
		MofiHandler m = AppDriver.home();
		next(m, () -> click(m, 1));
		click(m, 1);
		AppDriver.choose(m, "Add to contacts");
		// Trace: after the clear, the single raw contact gets id 1, so the edit intent checked
		// below points at raw_contacts/1.
		assertEquals(1, Contacts.sRaw.size());
		assertEquals("North Branch|12 Lake Rd", value(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.DISPLAY_NAME));
		assertEquals("845-555-0110", value(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER));
		ShadowActivity.IntentForResult edit = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
		assertEquals("content://com.android.contacts/raw_contacts/1", edit.intent.getDataString());
		assertEquals(MofiHandler.DIALOG_ADD_CONTACT, edit.requestCode);
		assertEquals(m.getString(R.string.C_CONTACT_ADDED), ShadowToast.getTextOfLatestToast());

		// Cancelling the edit screen must delete raw contact 1 and, with it, both data rows, since
		// both carry RAW_CONTACT_ID 1.
		shadowOf(m).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, Contacts.sRaw.size());
		assertEquals(0, Contacts.sData.size());
	}

	@Test
	public void contactDataWithoutANameAddsNothing() throws Exception
	{
		MofiHandler m = AppDriver.home();
		AppDriver.Started<HostedWebView> b = AppDriver.browser(m, "http://www.library.example/");
		HostedBrowserTest.follow(b.screen, "ramapo.library://vcard/?TEL=845-555-0100&NOTE=desk");
		// Without an N field the browser still hands back the raw query string under "vcard", yet
		// no contact is added.
		assertEquals("TEL=845-555-0100&NOTE=desk", shadowOf(b.screen).getResultIntent().getStringExtra("vcard"));
		b.returnResult();
		assertEquals(0, Contacts.sRaw.size());
		// The browser's own start is the only activity left in the queue, so no contact edit
		// screen follows.
		assertEquals(HostedWebView.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(m).getNextStartedActivity() == null);
	}

	@Test
	public void contactDataIsDecodedFromUtf8AndKeepsAnEncodedPlus() throws Exception
	{
		MofiHandler m = AppDriver.home();
		AppDriver.Started<HostedWebView> b = AppDriver.browser(m, "http://www.library.example/");
		HostedBrowserTest.follow(b.screen, "ramapo.library://vcard/?N=Caf%C3%A9+Desk&TEL=%2B1+845-555-0100");
		b.returnResult();
		// Decoding trace: %C3%A9 is read as the UTF-8 bytes of é and "+" becomes a space, giving
		// "Café Desk", while %2B becomes a literal plus, giving "+1 845-555-0100".
		assertEquals("Café Desk", value(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.DISPLAY_NAME));
		assertEquals("+1 845-555-0100", value(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER));
	}
}
