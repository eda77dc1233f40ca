/*
 * Collects one person's name, email and photo and passes the result to the hosting activity
 * through OnPersonAdded.personAdded, together with the index the fragment was opened for. The
 * arguments carry the trip's person list, the index of the person to edit (-1 to add) and,
 * optionally, the contacts used for name suggestions. Picking a suggestion runs contactPicked,
 * which puts the contact's photo through showImage into the image field. savePerson later reads
 * that field along with the two text fields.
 */
package com.quasania.trip;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Adds a person to the trip being made or edited, or edits personsOnTrip.get(personTBEIndex).
 * Names are offered from the phone's contacts; picking one fills its email and photo. A new
 * person keeps localStatus 0, and a person read from the database (2) becomes 1 once edited.
 */
public class AddPersonFragment extends Fragment {

	public interface OnPersonAdded {
		public void personAdded(PersonContainer objPerson, int index);
	}

	/**
	 * Set in onAttach, so the hosting activity must implement OnPersonAdded; otherwise the cast
	 * throws ClassCastException there.
	 */
	private OnPersonAdded listener;
	private ArrayList<PersonContainer> personsOnTrip;
	/**
	 * -1 means a new person. Any other value is the position in personsOnTrip being edited, and
	 * savePerson skips that position in its duplicate check.
	 */
	private int index = -1;
	private AutoCompleteTextView nameACT;
	private EditText emailET;
	private ImageView photoIV;
	/**
	 * The photo bytes saved with the person; null saves the person without a photo.
	 */
	private byte[] image;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		listener = (OnPersonAdded) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.addperson, container, false);
		nameACT = (AutoCompleteTextView) view.findViewById(R.id.personNameACT);
		emailET = (EditText) view.findViewById(R.id.personEmailET);
		photoIV = (ImageView) view.findViewById(R.id.personPhotoIV);
		Button save = (Button) view.findViewById(R.id.savePersonButton);

		// In edit mode the list must be present, because get(index) below reads from it. When
		// adding, it may be null, and savePerson then skips the duplicate check.
		personsOnTrip = getArguments().getParcelableArrayList(getString(R.string.personsontrips));
		index = getArguments().getInt("personTBEIndex", -1);
		ArrayList<ContactsBin> contactsList = getArguments().getParcelableArrayList(getString(R.string.contactsbin));
		// Without contacts the field is a plain text box with no suggestions.
		if (contactsList != null) {
			nameACT.setAdapter(new ArrayAdapter<ContactsBin>(getActivity(), android.R.layout.simple_dropdown_item_1line, contactsList));
			nameACT.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					contactPicked((ContactsBin) parent.getItemAtPosition(position));
				}
			});
		}

		TextView titleTV = (TextView) getActivity().findViewById(R.id.toolbar_title);
		if (index != -1) {
			PersonContainer objPerson = personsOnTrip.get(index);
			nameACT.setText(objPerson.getName());
			// A saved person's row and entries are found by name, so only a new person's name changes.
			nameACT.setEnabled(objPerson.getlocalStatus() == 0);
			emailET.setText(objPerson.getEmail());
			showImage(objPerson.getImage());
			titleTV.setText("Edit Person");
		} else
			titleTV.setText("Add Person");

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePerson();
			}
		});
		setHasOptionsMenu(true);
		return view;
	}

	/**
	 * Fills the email and photo from the picked contact, through its id and lookup key.
	 */
	private void contactPicked(ContactsBin contact) {
		// Only the contact's first email row is used; if there is none, the email field keeps its
		// current text.
		Cursor cursor = getActivity().getContentResolver().query(Email.CONTENT_URI, new String[]{Email.ADDRESS},
				Email.CONTACT_ID + "=?", new String[]{contact.getID()}, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				emailET.setText(cursor.getString(0));
			cursor.close();
		}
		// getID must hold a numeric string, because it goes through Long.parseLong.
		Uri contactUri = Contacts.getLookupUri(Long.parseLong(contact.getID()), contact.getLookUpKey());
		InputStream photo = Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), contactUri);
		if (photo != null) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Reads the whole stream in 4096-byte chunks; a read error leaves the previous
				// photo in place.
				for (int n; (n = photo.read(buffer)) != -1; )
					bytes.write(buffer, 0, n);
				photo.close();
				showImage(bytes.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void showImage(byte[] data) {
		image = data;
		// For null data only the field is cleared; the ImageView keeps whatever it showed.
		if (data != null) {
			photoIV.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
			photoIV.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The database keys a trip's persons by name, so an empty name or one already on the trip is
	 * refused.
	 */
	private void savePerson() {
		String name = nameACT.getText().toString().trim();
		if (Util.isEmpty(name)) {
			Toast.makeText(getActivity(), getString(R.string.emptyName), Toast.LENGTH_SHORT).show();
			return;
		}
		if (personsOnTrip != null) {
			for (int i = 0; i < personsOnTrip.size(); i++) {
				// The comparison ignores case, so 'ann' is refused when 'Ann' is already on the
				// trip. The person being edited is skipped, so saving them with their name
				// unchanged passes.
				if (i != index && personsOnTrip.get(i).getName().equalsIgnoreCase(name)) {
					Toast.makeText(getActivity(), name + " is already on the trip", Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}
		PersonContainer objPerson;
		if (index == -1)
			objPerson = new PersonContainer();
		else {
			objPerson = personsOnTrip.get(index);
			// Status 2 becomes 1 to mark a stored person as changed; statuses 0 and 1 are left as
			// they are.
			if (objPerson.getlocalStatus() == 2)
				objPerson.setlocalStatus(1);
		}
		objPerson.setName(name);
		String email = emailET.getText().toString().trim();
		// A blank email is stored as null rather than as an empty string.
		objPerson.setEmail(email.length() == 0 ? null : email);
		objPerson.setImage(image);
		listener.personAdded(objPerson, index);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.findItem(R.id.addnewtrip).setVisible(false);
		menu.findItem(R.id.synctrips).setVisible(false);
	}
}
