/*
 * Adds a phone contact from "KEY=value&..." data through the contacts provider. Through the shared
 * instance, AddVCard first collects at most one data row per known key. It then inserts an empty
 * raw contact, links each row to it by id, and opens the contacts editor as request
 * DIALOG_ADD_CONTACT. The Uri it returns is what deleteContact removes later.
 */
package com.belrabex.boopsie.ramapo.ContactAPI;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.Toast;

import com.belrabex.boopsie.ramapo.R;
import com.belrabex.boopsie.ramapo.view.BBUtils;
import com.belrabex.boopsie.ramapo.view.BPSocket;
import com.belrabex.boopsie.ramapo.view.MofiHandler;

/**
 * Adds a contact from a VCard action's data, "KEY=value&..." with URL-encoded values: N (name),
 * TEL (phone), EMAIL, ADR (address), ORG (organisation) and NOTE. The new contact opens in the
 * phone's contacts app, and is deleted again when that screen is cancelled.
 */
public class ContactAPI
{
	/**
	 * Created on the first getAPI call and shared afterwards.
	 */
	private static ContactAPI sAPI;

	public static ContactAPI getAPI()
	{
		if (sAPI == null)
			sAPI = new ContactAPI();
		return sAPI;
	}

	/**
	 * Returns the new contact, or null when the data carries no name.
	 */
	public Uri AddVCard(String sData, Activity activity)
	{
		// One slot per key, in the order name, phone, email, address, organisation, note. A
		// repeated key overwrites its slot, so the last value wins.
		ContentValues[] rows = new ContentValues[6];
		String[] arSplit = BPSocket.split(sData, '&');
		for (int i = 0; i < arSplit.length; i++)
		{
			int ixEq = arSplit[i].indexOf('=');
			// A pair without '=' or with an empty value, such as "TEL=" or "NOTE", is skipped. An
			// unknown key is ignored below.
			if (ixEq == -1 || ixEq == arSplit[i].length() - 1)
				continue;
			String sKey = arSplit[i].substring(0, ixEq);
			String sValue = BBUtils.Utf8Decode(BPSocket.URLdecode(arSplit[i].substring(ixEq + 1)));
			if (sKey.equals("N"))
				rows[0] = row(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.DISPLAY_NAME, sValue);
			else if (sKey.equals("TEL"))
				rows[1] = row(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, sValue);
			else if (sKey.equals("EMAIL"))
				rows[2] = row(CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS, sValue);
			else if (sKey.equals("ADR"))
				rows[3] = row(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, sValue);
			else if (sKey.equals("ORG"))
				rows[4] = row(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.COMPANY, sValue);
			else if (sKey.equals("NOTE"))
				rows[5] = row(CommonDataKinds.Note.CONTENT_ITEM_TYPE, CommonDataKinds.Note.NOTE, sValue);
		}
		// Without a name nothing is inserted at all.
		if (rows[0] == null)
			return null;

		ContentResolver cr = activity.getContentResolver();
		// Empty values create a raw contact with no fields. A null Uri means the provider refused
		// it.
		Uri rawUri = cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
		if (rawUri == null)
			return null;
		// The raw contact's id ties each data row below to this contact.
		long rawId = ContentUris.parseId(rawUri);
		// Empty slots are skipped. Data inserts are not checked, so the contact may lack some
		// fields.
		for (ContentValues cv : rows)
		{
			if (cv != null)
			{
				cv.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
				cr.insert(ContactsContract.Data.CONTENT_URI, cv);
			}
		}
		Intent intent = new Intent(Intent.ACTION_EDIT, rawUri);
		// The editor's result reaches the activity's onActivityResult under DIALOG_ADD_CONTACT,
		// where a cancel can pass the same Uri to deleteContact.
		activity.startActivityForResult(intent, MofiHandler.DIALOG_ADD_CONTACT);
		// Shown as soon as the editor opens, before the user saves anything.
		Toast.makeText(activity, R.string.C_CONTACT_ADDED, Toast.LENGTH_SHORT).show();
		return rawUri;
	}

	public void deleteContact(Uri contact, Activity activity)
	{
		// Deleting the raw contact also removes the data rows linked to it.
		activity.getContentResolver().delete(contact, null, null);
	}

	private static ContentValues row(String sMimeType, String sColumn, String sValue)
	{
		ContentValues cv = new ContentValues();
		// MIMETYPE tells the provider which kind of row this is, and so which column holds the
		// value.
		cv.put(ContactsContract.Data.MIMETYPE, sMimeType);
		cv.put(sColumn, sValue);
		return cv;
	}
}
