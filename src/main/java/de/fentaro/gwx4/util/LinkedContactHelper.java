package de.fentaro.gwx4.util;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.view.View;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.AddMoreButtonData;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.TitleData;
import de.fentaro.gwx4.adapter.datas.TitleValueData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.adapter.datas.TwoRowsEditData;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.fragment.dialog.ContactSelectDialogFragment;
import de.fentaro.gwx4.provider.DatabaseHelper;
import de.fentaro.gwx4.provider.Entities;
import de.fentaro.gwx4.provider.ServerCalls;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.provider.entity.linkedto.BaseLinkedToEntity;
import de.fentaro.gwx4.provider.exceptions.ServerException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Eine Helferklasse für Handling von verlinkte Kontakten. Sie managed, verändert und erzeugt
 * Elementen im Adapter für gelinkten Kontakten, indem die Elementen in einem Libste von Daten
 * auftauchen missen. Außerdem können benannte Elementen in dem Adapter Funktionallität aufweisen
 * welche in der Helferklasse implementiert ist.
 */
public class LinkedContactHelper {

	/**
	 * Ein Interface für die Fragment welche ein Liste von gelingenten Kontakt tatsächlich mit einem Adapter
	 * benötigt.
	 */
	public interface LinkedContactListHelperFragment{

		/**
		 * Returns the adapter fort his Helper
		 * @return an instance of an LinkedContactListHelperAdapter
		 */
		public LinkedContactListHelperAdapter getAdapter();

		/**
		 * Returns the object to link the linked contacts to
		 * @return the object within the fragment
		 */
		public LinkItem getContainedObjectAsLinkItem();

		/**
		 * Returns the used fragment manager;
		 * @return the fragment manager
		 */
		public FragmentManager getFragmentManager();

		/**
		 * Returns the used database helper
		 * @return the database helper
		 */
		public DatabaseHelper getDatabaseHelper();

		/**
		 * Returns the activity this fragment is running on.
		 * @return a FragmentActivity.
		 */
		public FragmentActivity getActivity();

	}

	/**
	 * Interface für den Halter von LinkedContactHelper Instancies.
	 */
	public interface LinkedContactListHelperHolder {

		/**
		 * Sets the linked contact holder instance.
		 * @param helper A LinkedContactHelper.
		 */
		public void setLinkedContactHelper(LinkedContactHelper helper);

		/**
		 * Getst die linked contact holder instance.
		 * @return A LinkedContactHelper.
		 */
		public LinkedContactHelper getLinkedContactHelper();
	}
	
	/**
	 * Interface für einen Adapter für GwS Daten Blöcken welcher auch gelingte Kontakte enthält.
	 * 
	 */
	public interface LinkedContactListHelperAdapter extends LinkedContactListHelperHolder{
		
		/**
		 * Gibt die aktuellige's List von Eintragen im Adapter zurück
		 * 
		 * @return
		 */
		public List<Data> getData();
    
        /**
         * Gibt ein Element an einem bestimmten Position im Adapter zurück.
         * 
         * @return
         */
        public Object getItem(int index);
		
		/**
		 * Gibt die Position von den View Holder zurück, an welchem Elementen von gelingten Kontakten 
		 * im Adapter eingefügen werden.
		 * 
		 * @return
		 */
		public int getLinkedContactListInsertPosition();
		
		/**
		 * Prüft ob die Adapter im Edit Modus ist
		 * @return
		 */
		public boolean isEditMode();
		
		/**
		 * Prüft ob die Adapter im New Modus ist
		 * 
		 * @return
		 */
		public boolean isNewMode();
		
		/**
         * Aktualisiert den Adapter nach neuden Daten.
         */
		public void notifyDataSetChanged();
		
        /**
         * Sendet ein Information an das alle Elemente im Adapter das der Datemodell 
         * sich geändert hat
         * 
         * @param edditedDataIndex Index des geänderten Datens
         * @param extras Zusätzliche Information 
         */
        public void dataChanged(int edditedDataIndex, Bundle extras);
	}
	
	/**
	 * Eine abstrakte Textquelle. Erlaubt das anwaltlicher Text für eine Liste von gelinkten Kontakten
	 * erzeugen zu können.
	 */
	public static abstract class TextCreator{
		
		/**
		 * Receives the cursor on the row being turned into a list entry. The result becomes the
		 * main line or the subline, depending on which setter the creator was passed to.
		 */
		public abstract String getText(Cursor cursor);
	}
	
	/**
	 * Ein Handler welcher verwendet werden kann um den Kontakt Auswahl Dialog zu stehen.
	 */
	private Handler selectContactHandler = new SelectContactHandler();
	
	/**
	 * Der Adapter welche bei dem LinkedContactHelper gelinkten Kontakte unterzogen werden
	 */
	private LinkedContactListHelperAdapter adapter;
	
	
	/**
	 * Das Fragment in welchen der Adapter zu einer Liste verwaltet wird
	 */
	private LinkedContactListHelperFragment fragment;
	
	
	/**
	 * Die Externals welche verwendet werden können um Datenbankevorgänge zu ausführen
	 */
	private Entities entities;

	/**
	 * der Linkname von gelinkten Kontakten welche behandelt werden
	 */
	private String listLinkAttribute;

	/**
	 * Ein symbolisches Beschreibung einer Art von Kontakt welcher behandelt wird
	 */
	private String listContactType;

	/**
	 * Das Symbol für jeden Eintrag in einem grupierten Liste von Kontakten
	 */
	private Drawable contactIcon;

	/**
	 * Der Text welche verwendet wird um neue Kontakten hinzuzufügen
	 */
	private String listAddButtonText;
	
	/**
	 * The Links to process
	 */
	private HashMap<String, LinkData> links;
	
	/**
	 * The server calls to process the link actions.
	 */
	private ServerCalls serverCalls;

	/**
	 * Disables the removing of list items
	 */
	private boolean disableDeleteFromList;

	/**
	 * A text creator instance to create the sublines in contact lists
	 */
	private TextCreator subtextCreator;

	/**
	 * refers to the extended text creator for text views in the adapter
	 */
	private TextCreator mainTextCreator;

	/**
	 * Constructor fort his class.
	 * 
	 * @param fragment
	 * @param entities
	 */
	public LinkedContactHelper(LinkedContactListHelperFragment fragment, Entities entities) {
		
		// Initial variables
		this.listLinkAttribute = "";
		// These defaults hold until the setters run. listLinkAttribute starts empty, so links
		// queued through the list overload before setListLinkAttribute carry an empty attribute.
		this.listContactType = "Linked contact";
		this.listAddButtonText = "Add";
		this.contactIcon = null;
		this.serverCalls = ServerCalls.getInstance();
		this.links = new HashMap<String, LinkData>();
		this.disableDeleteFromList = false;
		this.subtextCreator = null;
		this.mainTextCreator = null;
		
		this.fragment = fragment;
		this.entities = entities;
		this.adapter = fragment.getAdapter();

		// The helper needs the fragment's adapter, so construction fails here rather than on the
		// first list operation.
		if(adapter == null){
			throw new IllegalStateException("The given fragment not contains adapter!");
		}

		// Set the adapter to be a holder of this instance.
		adapter.setLinkedContactHelper(this);
	}

	/**
	 * Disables the deletion of list items if argument is true.
	 * @param disableDeleteFromList
	 */
	public void setDisableDeleteFromList(boolean disableDeleteFromList) {
		this.disableDeleteFromList = disableDeleteFromList;
	}

	/**
	 * Sets the Link-Atttribute to work with in the list.
	 * @param listLinkAttribute
	 */
	public void setListLinkAttribute(String listLinkAttribute) {
		this.listLinkAttribute = listLinkAttribute;
	}

	/**
	 * Sets a contact type description for lists.
	 * @param listContactType A String to use as text in the contact lists,
	 * 			if no text creator is defined.
	 */
	public void setListContactType(String listContactType) {
		this.listContactType = listContactType;
	}

	/**
	 * Sets a text creator to use in contact lists to setup the sublines of
	 * the list elements.
	 * @param subtextCreator A text creator instance.
	 */
	public void setSubtextCreator(TextCreator subtextCreator){
		this.subtextCreator = subtextCreator;
	}

	/**
	 * Sets a text creator to use in contact lists to setup the main lines of
	 * the list elements.
	 * @param mainTextCreator An instance of a text creator.
	 */
	public void setMaintextCreator(TextCreator mainTextCreator) {
		this.mainTextCreator = mainTextCreator;
	}
	
	/**
	 * Sets a symbol for each item of the grouped list of contacts
	 * @param contactIcon the drawable to show
	 */
	public void setContactIcon(Drawable contactIcon) {
		this.contactIcon = contactIcon;
	}
	
	/**
	 * Define the text shown on the add contact button in grouped lists
	 * @param listAddButtonText the text for the add button
	 */
	public void setListAddButtonText(String listAddButtonText) {
		this.listAddButtonText = listAddButtonText;
	}
	
	/**
	 * Behandelt die Klick auf den Hinzufügen Knopf.
	 * 
	 * @param v
	 * @param position
	 */
	public void handleAddContactToListClick(View v, int position){
		// The dialog is opened through the handler, so it shows on a later pass of the looper of
		// the thread that built this helper, not inside the click callback.
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		msg.setTarget(selectContactHandler );
		// Kontakt Auswahl Dialog öffnen
		msg.what = 47;
		
		// openSelectContactDialog opens nothing unless "position" is present.
		bundle.putInt("position", position);
		
		if(v.getTag() instanceof TwoRowsEditData){
			TwoRowsEditData tred = (TwoRowsEditData)v.getTag();
			int titleResId = tred.getDialogTitleResId();
			// This entry carries the dialog title string resource. When it is absent,
			// openSelectContactDialog falls back to R.string.contacts.
			bundle.putInt("fullname", titleResId);
		}
		
		msg.setData(bundle);
		
		msg.sendToTarget();
	}
	
	/**
	 * Erzeugt ein CurserLoader um ein Liste von gelinkte Kontakten in den Adapter zu laden.
	 * 
	 * @return
	 */
	public CursorLoader createCursorLoaderToList(){
		LinkItem linkData = fragment.getContainedObjectAsLinkItem();
		
		return new CursorLoader(fragment.getActivity(), entities.contactLinkedTo.getContentUri(), null, 
				BaseLinkedToEntity.LINKEDTO.name + " = ?", 
				new String[] { linkData.getGguidAsText(), linkData.getType(), listLinkAttribute }, 
				null);
	}
	
	/**
	 * Verarbeitet der Kontakt Selektion.
	 * 
	 * @param b Bundle mit Informationen über den Selektionprozess.
	 */
	public void handleContactSelection(Bundle b) {
		// The bundle comes through SelectContactHandler, which forwards it only when position,
		// gguid and fullname are all present.
		int position = b.getInt("position");
		String gguid = b.getString("gguid");
		String fullname = b.getString("fullname");
		
		adapter.getData();
		Data current = (Data) adapter.getItem(position); 
		
		// Only entries with data id 1 belong to this contact list; anything else at the position
		// throws Defect. Rows built while disableDeleteFromList was set carry -1 and end here too.
		if(current.getDataId()!=1){
			throw new Defect();
		}
		
		// Selecting on the add button inserts a new row above it. Selecting on an existing contact
		// row overwrites that row in place.
		if(adapter.getItem(position) instanceof AddMoreButtonData){
			appendContactToList(position, gguid, fullname);
		}
		else {
			replaceExistingContactData(position, gguid, fullname);
		}
		
		// dataChanged receives the selection bundle before the list is redrawn.
		adapter.dataChanged(position, b);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Ersetzt an einem gewünschten Position im Adapter ein Datum.
	 * 
	 * @param position Pisition im Adapter, an welchen das Datum ersetzt werden soll.
	 * @param gguid Id vom neuen Eintrag.
	 * @param fullname Text vom neuen Eintrag.
	 */
	public void replaceExistingContactData(int position, String gguid, String fullname){
		// Only text and link target change. No link action is queued here; only
		// appendContactToList queues one.
		Data d = (Data) adapter.getItem(position);
		//Set only the main data text and the linked element.
		d.setValue(fullname);
		d.setGguid(new Gguid(gguid));
	}
	
	/**
	 * Prüft ob die gespeicherten Daten Editierbar Kontakte sind.
	 * 
	 * @param d
	 * @return
	 */
	public boolean isContactEditData(Data d){
		// Contact rows are recognised by data id 1 plus their class. Rows with id -1 match none of
		// these three checks.
		return d.getDataId() == 1 && (d instanceof TwoRowsEditData || d instanceof TitleValueData);
	}
	
	/**
	 * Prüft ob die gespeicherten Daten den Hinzufügen Knopf ist.
	 * 
	 * @param d
	 * @return
	 */
	public boolean isAddNewContactButton(Data d){
		return d.getDataId() == 1 &&  d instanceof AddMoreButtonData;
	}
	
	/**
	 * Prüft ob die gespeicherten Daten Kontakte sind welche im lesen Modus angezeigt werden.
	 * 
	 * @param d
	 * @return
	 */
	public boolean isNotEditableContactData(Data d){
		return d.getDataId() == 1 && !isContactEditData(d) && !isAddNewContactButton(d);
	}
	
	/**
	 * Fügt ein Kontakt ans unteren Rande der Liste von gelinkten Kontakten hinzu.
	 * 
	 * @param position Position des "Hinzufügen"-Knopfes.
	 * @param gguid Id des neuen Eintrags.
	 * @param fullname Text des neuen Eintrags.
	 */
	private void appendContactToList(int position, String gguid, String fullname){
		List<Data> data = adapter.getData();
		// The button's type before the insert picks the new row's type. Type 1, which
		// createAddNewContactButton sets when the cursor had no rows, gives 2; any other type
		// gives 3. The button then gets 4.
		int oldType = ((AddMoreButtonData) adapter.getItem(position)).getItemType();
		
		
		
		TwoRowsEditData newData = new TwoRowsEditData(contactIcon, fullname, listContactType, gguid, 0, 
				(oldType == 1) ? 2 : 3, false);
		((AddMoreButtonData)adapter.getItem(position)).setItemType(4);
		
		// Add to link process queue
		addLinkToProcessQueue(gguid, false);
		
		// Inserting at the button's index pushes the button down one place, so it stays last.
		// Example: a button at 5 leaves the new contact at 5 and the button at 6.
		data.add(position, newData);
	}
	
	/**
	 * Prozessiert die Änderungen an den gelinkten Kontakten.
	 * 
	 * @return
	 */
	public boolean processLinks() {
		// Starts true, so an empty queue reports success. Each call's result is ANDed in. An
		// exception is printed and the loop carries on with the next link.
		boolean allLinkingSuccessfull = true;
		for(LinkData link : links.values()){
			try {
				LinkItem item1 = link.getItem1();
				
				// Links queued in new mode have no first item, so the fragment's object is read
				// here, at processing time.
				if(item1 == null){
					item1 = fragment.getContainedObjectAsLinkItem();
				}
				
				if(link.isRemove()){
					allLinkingSuccessfull &= serverCalls.unlinkObjectsOnService(
							Binder.getCallingPid(), 
							item1, link.getItem2(), link.getLinkAttribute());
				}
				else {
					allLinkingSuccessfull &= serverCalls.linkObjectsOnService(
							Binder.getCallingPid(), 
							item1, link.getItem2(), link.getLinkAttribute());
				}
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				allLinkingSuccessfull = false;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				allLinkingSuccessfull = false;
			} catch (IOException e) {
				e.printStackTrace();
				allLinkingSuccessfull = false;
			} catch (URISyntaxException e) {
				e.printStackTrace();
				allLinkingSuccessfull = false;
			} catch (ServerException e) {
				e.printStackTrace();
				allLinkingSuccessfull = false;
			} catch (JSONException e) {
				e.printStackTrace();
				allLinkingSuccessfull = false;
			}
		}
		
		// The queue is emptied whatever the results, so a second call does not repeat any link.
		links.clear();
		
		return allLinkingSuccessfull;
	}
	
	/**
	 * Löscht alle vorgemerkten Linkprozesse ohne diese auszuführen.
	 */
	public void clearLinks() {
		if(links!=null){
			links.clear();
		}
	}

	/**
	 * Fügt ein Link in eine Warteschlange für den Link der Liste ein.
	 * 
	 * @param gguid
	 * @param remove
	 */
	public void addLinkToProcessQueue(String gguid, boolean remove){
		// Uses the list's own link attribute.
		this.addLinkToProcessQueue(gguid, listLinkAttribute, remove);
	}
	
	/**
	 * Fügt ein Link in eine Warteschlange ein.
	 * 
	 * @param gguid
	 * @param linkAttribute
	 */
	public void addLinkToProcessQueue(String gguid, String linkAttribute){
		this.addLinkToProcessQueue(gguid, linkAttribute, false);
	}
	
	/**
	 * Fügt ein Link in eine Warteschlange ein.
	 * 
	 * @param gguid
	 * @param linkAttribute
	 * @param remove
	 */
	public void addLinkToProcessQueue(String gguid, String linkAttribute, boolean remove){
		
		// There is one pending action per gguid. Queuing the opposite action cancels the pending
		// one, so add then remove leaves nothing. Queuing the same action again, even with another
		// linkAttribute, keeps the first entry unchanged.
		if(links.containsKey(gguid)){
			if(links.get(gguid).isRemove() != remove){
				links.remove(gguid);
			}
		}
		else {
			// Every queued target is created with type "ADDRESS".
			LinkItem newLinkItem = new LinkItem(gguid, "ADDRESS");
			LinkItem oldLinkItem = null;
			
			// Only use the old link data if this activity is not in new mode.
			if(!adapter.isNewMode()){
				oldLinkItem = fragment.getContainedObjectAsLinkItem();
			}
			
			LinkData newLink = new LinkData(oldLinkItem, newLinkItem, linkAttribute, remove);
			
			links.put(gguid, newLink);
		}
	}
	
	
	/**
	 * Erzeugt ein Liste von Blöcken mit den verlinkten Kontakten und hängt sie an den Adapter an.
	 * Jenach Lese- oder Änderungsmodus des Adapters werden Blöcke mit entweder nicht editierbaren
	 * Daten oder editierbaren Kontakdaten an den Adapter angehängt.
	 */
	public void createAndAddLinkedContactBlock(Cursor cursor, String listTitle) {
		
		ArrayList<Data> linkedContactBlock = new ArrayList<Data>();
		// hasDataInCursor also moves the cursor to its first row. createLinkedContactList relies
		// on this, because it reads the current row before advancing.
		boolean hasDataInCursor = hasDataInCursor(cursor);
		
		// Initial Text associated with the contact list
		if((adapter.isEditMode() || hasDataInCursor)){
			// Nur anzeigen wenn im Bearbeitungsmodus oder wenn Daten vorhanden sind.
			TitleData title = new TitleData(listTitle);
			linkedContactBlock.add(title);
		}
		
		// Add links as fields to the block
		if(hasDataInCursor){
			linkedContactBlock.addAll(createLinkedContactList(cursor));
		}
		
		// Add add button as last element of the contact list
		if(adapter.isEditMode()){
			// Read mode adds no button. With no rows the block is then empty and nothing is
			// inserted.
			linkedContactBlock.add(createAddNewContactButton(cursor));
		}
		
		// The block goes in as title, contacts, add button at the adapter's insert position,
		// shifting later entries down.
		adapter.getData().addAll(adapter.getLinkedContactListInsertPosition(), linkedContactBlock);
	} 
	
	/**
	 * Erzeugt ein Ernager mit den gelinkten Kontakten.
	 * 
	 * @param cursor
	 * @return
	 */
	private ArrayList<TwoRowsData> createLinkedContactList(Cursor cursor){
		// Item types are assigned only after sorting, because they depend on each row's final
		// position.
		ArrayList<TwoRowsData> linkedContactList = new ArrayList<TwoRowsData>();
		// This is a do-while: the current row is read before moveToNext, so the cursor must
		// already be on the first row.
		do {
			TwoRowsData linkedContact;
			
			if(!adapter.isEditMode()){
				// Lesemodus
				linkedContact = createNotEditableContactData(cursor);
			}
			else {
				// Zeilen als Editier able Kontakt Daten.
				linkedContact = createEditableContactData(cursor);
			}
			
			linkedContactList.add(linkedContact);
		} while(cursor.moveToNext());
		
		// Sortiere Es
		Collections.sort(linkedContactList);
		
		// Set view types according to the element order.
		setLincedContactListTypes(linkedContactList);
		
		return linkedContactList;
	}
	
	/**
	 * Prüft ob ein gegebenen Cursor Daten enthält.
	 * 
	 * @param cursor
	 * @return
	 */
	private boolean hasDataInCursor(Cursor cursor){
		// Returns false for a null or closed cursor. Otherwise it moves the cursor to its first
		// row as a side effect.
		return cursor != null && !cursor.isClosed() && cursor.moveToFirst();
	}
	
	/**
	 * Erzeugt ein neues Datemodell aus den editierbaren Daten eines Blocks.
	 * 
	 * @param cursor
	 * @return
	 */
	private TwoRowsEditData createEditableContactData(Cursor cursor){
		String gguid = CursorUtility.getString(cursor, Contact.GGUID.name);
		// The subline comes from subtextCreator when set; otherwise every row shows
		// listContactType.
		TwoRowsEditData editableContactData = new TwoRowsEditData(contactIcon, 
				createContactNameString(cursor), (subtextCreator == null) ? listContactType : subtextCreator.getText(cursor), 
				gguid, 0, 3, false);
		editableContactData.setDataId(1);
		
		editableContactData.setLinkAttribute(listLinkAttribute);
		
		// Rows that may not be removed get data id -1, so the checks above do not count them as
		// rows of this list.
		if(disableDeleteFromList){
			editableContactData.setDisableRemove(true);
			editableContactData.setDataId(-1);
		}
		
		return editableContactData;
	}
	
	/**
	 * Erzeugt ein nicht Editierbares Datemodell aus den Daten eines Blocks.
	 * 
	 * @param cursor
	 * @return
	 */
	private TwoRowsData createNotEditableContactData(Cursor cursor){
		String gguid = CursorUtility.getString(cursor, Contact.GGUID.name);
		TwoRowsData notEditableContactData = new TwoRowsData(contactIcon, 
				createContactNameString(cursor), (subtextCreator == null) ? listContactType : subtextCreator.getText(cursor), gguid, 0, 
				gguid != null, 3);
		notEditableContactData.setDataId(1);
		return notEditableContactData;
	}
	
	/**
	 * Erzeugt ein neue Knopf zum hinzufügen von Kontakten.
	 * 
	 * @param cursor
	 * @return
	 */
	private Data createAddNewContactButton(Cursor cursor){
		Data addNewContactButton = new AddMoreButtonData(listAddButtonText);
		// Type 1 when the cursor has no rows, 4 when contact rows come before the button.
		// appendContactToList switches 1 to 4 after the first insert.
		addNewContactButton.setItemType(!hasDataInCursor(cursor) ? 1 : 4);
		addNewContactButton.setDataId(1);
		
		return addNewContactButton;
	}
	
	/**
	 * Erzeigt ein Name eines Kontaktes aus verschiedenen Daten des Cursors.
	 * @param cursor
	 * @return
	 */
	private String createContactNameString(Cursor cursor){
		// A mainTextCreator, when set, fully replaces the default name format.
		return mainTextCreator == null ? createDefaultNameString(cursor) : mainTextCreator.getText(cursor);
	}

	/**
	 * Creates a full name string from an additional set of text fields.
	 * @param cursor
	 * @return
	 */
	private String createDefaultNameString(Cursor cursor){
		String name = CursorUtility.
				getString(cursor, Contact.NAME.name);
		
		String christianname = CursorUtility.
				getString(cursor, Contact.CHRISTIANNAME.name);
		
		String compname = CursorUtility.
				getString(cursor, Contact.COMPNAME.name);
		
		// Parts are joined as "christianname name, compname", skipping missing ones. With fields
		// A, B, C: all set gives "A B, C"; only B and C gives "B, C"; only C gives "C"; none gives
		// "".
		String fullnameString = "";
		
		fullnameString += (christianname != null) ? 
				christianname : "";
		fullnameString += (name != null) ? 
				(christianname != null ? " " : "")+name : 
					"";
		fullnameString += (compname != null && (christianname != null || name != null)) ?
				", " : "";
		fullnameString += (compname != null) ? 
				compname :
					"";
		
		return fullnameString;
	}

	/**
	 * Setzt die ListenView Typen anhängig von der grüßle der Liste.
	 * 
	 * @param contactList
	 */
	private void setLincedContactListTypes(ArrayList<TwoRowsData> contactList) {
		
		// A single row gets 2 in edit mode, where the add button follows it, and 1 in read mode.
		if(contactList.size() == 1){
			// This stays the only item in the list.
			if(adapter.isEditMode()){
				contactList.get(0).setItemType(2);
			}
			else {
				contactList.get(0).setItemType(1);
			}
		}
		else {
			// With several rows, the first gets 2, the last gets 4 only in read mode, and all
			// others get 3. Example with three rows: read mode gives 2, 3, 4; edit mode gives 2,
			// 3, 3, and the add button after them has 4.
			for(int i = 0; i < contactList.size(); i++) {
				int type;
				
				if(i == 0){
					type = 2;
				}
				else if(i == contactList.size()-1 && !adapter.isEditMode()){
					type = 4;
				}
				else {
					type = 3;
				}
				
				contactList.get(i).setItemType(type);
			}
		}
	}

	
	/**
	 * Holt die aktuellige größle der Links die programmatisch bearbeitet werden
	 * 
	 * @return
	 */
	public int getLinkProcessCount() {
		// Counts pending link actions; processLinks and clearLinks reset it to 0.
		return links.size();
	}
	
	/**
	 * Handling von der Antwort des Kontaktauswahldialog.
	 */
	private class SelectContactHandler extends Handler {
		@Override
		public void handleMessage(Message msg){
			// This handler is passed to ContactSelectDialogFragment.newInstance. Codes other than
			// 47 and 19 are ignored.
			switch(msg.what){
			case 47:
				openSelectContactDialog(msg);
				break;
			case 19:
				// Kontakt Auswahl Dialog wurde geschlossen
				handleSelectContactDialogClose(msg);
				break;
			}
		}

		private void openSelectContactDialog(Message msg) {

			// Without a bundle, or without a position in it, no dialog is opened.
			Bundle b = msg.getData();
			
			// Wenn kein zusätzliche Data gegeben wird.
			if(b == null){
				return;
			}

			int titleResId = R.string.contacts;
			if(b.containsKey("fullname")){
				titleResId = b.getInt("fullname");
			}
			if(b.containsKey("position")){
				int position = b.getInt("position");

				// Any earlier dialog with the same tag is removed in the same transaction that
				// shows the new one, so only one is open at a time.
				FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
				Fragment prev = fragment.getFragmentManager().findFragmentByTag("reportDialog");
				if(prev != null) {
					ft.remove(prev);
				}

				ContactSelectDialogFragment.newInstance(this, position, titleResId).show(ft, "reportDialog");
			}

		}
		private void handleSelectContactDialogClose(Message msg){
			Bundle b = msg.getData();

			// The selection is handled only when all three keys are present; otherwise the close
			// is ignored.
			if(b!=null && b.containsKey("position") && b.containsKey("gguid") && b.containsKey("fullname")){
				// Daten sind ohne Fehler verfügbar.
				LinkedContactHelper.this.handleContactSelection(b);
			}
		}
	}

}
