/*
 * Describes the contact (address) record, its full column set, and a preferred order for picking a
 * phone number. The constructor hands the base class every contact column. Most are the fields
 * declared here, plus inherited ones such as SERVER_ID, ETAG, INSERTTIMESTAMP and UPDATETIMESTAMP,
 * which are not declared in this class. It also passes one set pairing SERVER_ID with GGUID,
 * instead of ACCOUNT_ID as the campus entities use, and a shorter list of eleven fields. The
 * overrides at the end return a fixed cockpit type and fetch the contact-specific last-five,
 * search and category entities from the shared getEntities() registry, which ties a contact's
 * details to those views.
 */
package de.fentaro.gwx4.provider.entity.details;

import de.fentaro.gwx4.provider.entity.Field;
import de.fentaro.gwx4.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx4.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx4.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx4.util.FileLogger;

import java.util.Set;

public class Contact extends BaseDetailsEntity {

	private static FileLogger.Logger logger = FileLogger.getLogger(Contact.class.getSimpleName());
	/**
	 * The IMFIELDSTR, MAILFIELDSTR, FAXFIELDSTR and PHONEFIELDSTR groups are independent numbered
	 * columns, each holding one value. The numbering starts at 1.
	 */
	public static final Field IMFIELDSTR1 = new Field("IMFIELDSTR1", "TEXT");
	public static final Field IMFIELDSTR2 = new Field("IMFIELDSTR2", "TEXT");
	public static final Field IMFIELDSTR3 = new Field("IMFIELDSTR3", "TEXT");
	public static final Field IMFIELDSTR4 = new Field("IMFIELDSTR4", "TEXT");
	public static final Field IMFIELDSTR5 = new Field("IMFIELDSTR5", "TEXT");
	/**
	 * ADDRESSCHECKDATE is declared as TEXT, so it is stored as a string and not in the DATEINT
	 * form that BIRTHDAY and FIRSTCONTACTDATE use.
	 */
	public static final Field ADDRESSCHECKDATE = new Field("ADDRESSCHECKDATE", "TEXT");
	public static final Field ADDRESSLETTER = new Field("ADDRESSLETTER", "TEXT");
	public static final Field ADDRESSTERM = new Field("ADDRESSTERM", "TEXT");
	public static final Field ADRNUMBER = new Field("ADRNUMBER", "TEXT");
	public static final Field BANKACCOUNTHOLDER = new Field("BANKACCOUNTHOLDER", "TEXT");
	public static final Field BANKACCOUNTNR = new Field("BANKACCOUNTNR", "TEXT");
	public static final Field BANKZIPNR = new Field("BANKZIPNR", "TEXT");
	/**
	 * BIRTHDAY and FIRSTCONTACTDATE are the only fields in this class typed DATEINT.
	 */
	public static final Field BIRTHDAY = new Field("BIRTHDAY", "DATEINT");
	public static final Field BIRTHDAYGREETINGS = new Field("BIRTHDAYGREETINGS", "TEXT");
	/**
	 * BLOCKED_EMAILS, CBADDRESS, FOREIGNEDITPERMISSION, FUNCTION and GWNOTESFORMAT are the INTEGER
	 * columns here. Everything else except the two DATEINT fields is TEXT.
	 */
	public static final Field BLOCKED_EMAILS = new Field("BLOCKED_EMAILS", "INTEGER");
	public static final Field CATEGORY = new Field("CATEGORY", "TEXT");
	/**
	 * CBADDRESS is an INTEGER column, while the other CB fields (fax, IM, mail, phone and web) are
	 * TEXT.
	 */
	public static final Field CBADDRESS = new Field("CBADDRESS", "INTEGER");
	public static final Field CBFAX1 = new Field("CBFAX1", "TEXT");
	public static final Field CBFAX2 = new Field("CBFAX2", "TEXT");
	public static final Field CBFAX3 = new Field("CBFAX3", "TEXT");
	public static final Field CBIM = new Field("CBIM", "TEXT");
	public static final Field CBMAIL = new Field("CBMAIL", "TEXT");
	public static final Field CBPHONE1 = new Field("CBPHONE1", "TEXT");
	public static final Field CBPHONE2 = new Field("CBPHONE2", "TEXT");
	public static final Field CBPHONE3 = new Field("CBPHONE3", "TEXT");
	public static final Field CBWEB = new Field("CBWEB", "TEXT");
	public static final Field CHRISTIANNAME = new Field("CHRISTIANNAME", "TEXT");
	public static final Field CHRISTMASGREETINGS = new Field("CHRISTMASGREETINGS", "TEXT");
	public static final Field COMPNAME = new Field("COMPNAME", "TEXT");
	public static final Field COMPNAME2 = new Field("COMPNAME2", "TEXT");
	/**
	 * COUNTRY1 to COUNTRY3 line up by suffix with STREET, SUBURB, TOWN, ZIP and GWSTATE, which
	 * also run from 1 to 3. The PO box fields (POBOX, POBOXZIP, POTOWN) run only from 1 to 2.
	 */
	public static final Field COUNTRY1 = new Field("COUNTRY1", "TEXT");
	public static final Field COUNTRY2 = new Field("COUNTRY2", "TEXT");
	public static final Field COUNTRY3 = new Field("COUNTRY3", "TEXT");
	public static final Field DEPARTMENT = new Field("DEPARTMENT", "TEXT");
	public static final Field FAXFIELDSTR1 = new Field("FAXFIELDSTR1", "TEXT");
	public static final Field FAXFIELDSTR2 = new Field("FAXFIELDSTR2", "TEXT");
	public static final Field FAXFIELDSTR3 = new Field("FAXFIELDSTR3", "TEXT");
	public static final Field FAXFIELDSTR4 = new Field("FAXFIELDSTR4", "TEXT");
	public static final Field FAXFIELDSTR5 = new Field("FAXFIELDSTR5", "TEXT");
	public static final Field FINANCIALINSTITUTE = new Field("FINANCIALINSTITUTE", "TEXT");
	public static final Field FIRSTCONTACT = new Field("FIRSTCONTACT", "TEXT");
	public static final Field FIRSTCONTACTDATE = new Field("FIRSTCONTACTDATE", "DATEINT");
	public static final Field FOREIGNEDITPERMISSION = new Field("FOREIGNEDITPERMISSION", "INTEGER");
	/**
	 * FUNCTION is typed INTEGER, not TEXT, and it appears in the shorter field list passed to the
	 * base constructor.
	 */
	public static final Field FUNCTION = new Field("FUNCTION", "INTEGER");
	/**
	 * This declaration hides the GGUID that the other detail entities inherit, so inside Contact,
	 * and in the key set below, GGUID refers to this instance.
	 */
	public static final Field GGUID = new Field("GGUID", "TEXT");
	public static final Field GWACCESSHELPDESKONLINE = new Field("GWACCESSHELPDESKONLINE", "TEXT");
	public static final Field GWADDITIONALINFO1 = new Field("GWADDITIONALINFO1", "TEXT");
	public static final Field GWADDITIONALINFO2 = new Field("GWADDITIONALINFO2", "TEXT");
	public static final Field GWADDITIONALINFO3 = new Field("GWADDITIONALINFO3", "TEXT");
	public static final Field GWADDRESSFORMAT = new Field("GWADDRESSFORMAT", "TEXT");
	public static final Field GWBRANCH = new Field("GWBRANCH", "TEXT");
	public static final Field GWDEACTIVATED = new Field("GWDEACTIVATED", "TEXT");
	public static final Field GWDUPLICATECHECK = new Field("GWDUPLICATECHECK", "TEXT");
	public static final Field ISORGANISATION = new Field("ISORGANISATION", "TEXT");
	public static final Field ITDANZAHLMA = new Field("ITDANZAHLMA", "TEXT");
	public static final Field GWISCONTACT = new Field("GWISCONTACT", "TEXT");
	public static final Field GWISEMPLOYEE = new Field("GWISEMPLOYEE", "TEXT");
	public static final Field GWKEEPCONTACTSYNCHRON = new Field("GWKEEPCONTACTSYNCHRON", "TEXT");
	public static final Field GWPERSONINCHARGE = new Field("GWPERSONINCHARGE", "TEXT");
	public static final Field GWPHONETIC_CHRISTIANNAME = new Field("GWPHONETIC_CHRISTIANNAME", "TEXT");
	public static final Field GWPHONETIC_COMPNAME = new Field("GWPHONETIC_COMPNAME", "TEXT");
	public static final Field GWPHONETIC_NAME = new Field("GWPHONETIC_NAME", "TEXT");
	public static final Field GWSALESACTIVITYTYPEALLOWED = new Field("GWSALESACTIVITYTYPEALLOWED", "TEXT");
	public static final Field GWSALESACTIVITYTYPEPREFERRED = new Field("GWSALESACTIVITYTYPEPREFERRED", "TEXT");
	public static final Field GWSTATE1 = new Field("GWSTATE1", "TEXT");
	public static final Field GWSTATE2 = new Field("GWSTATE2", "TEXT");
	public static final Field GWSTATE3 = new Field("GWSTATE3", "TEXT");
	public static final Field GWSTYPE = new Field("GWSTYPE", "TEXT");
	public static final Field HDBLOCKEDFORSUPPORT = new Field("HDBLOCKEDFORSUPPORT", "TEXT");
	public static final Field INSERTUSER = new Field("INSERTUSER", "TEXT");
	public static final Field INXMAIL_BOUNCES = new Field("INXMAIL_BOUNCES", "TEXT");
	public static final Field MAILFIELDSTR1 = new Field("MAILFIELDSTR1", "TEXT");
	public static final Field MAILFIELDSTR2 = new Field("MAILFIELDSTR2", "TEXT");
	public static final Field MAILFIELDSTR3 = new Field("MAILFIELDSTR3", "TEXT");
	public static final Field MAILFIELDSTR4 = new Field("MAILFIELDSTR4", "TEXT");
	public static final Field MAILFIELDSTR5 = new Field("MAILFIELDSTR5", "TEXT");
	public static final Field NAME = new Field("NAME", "TEXT");
	public static final Field NOTES = new Field("NOTES", "TEXT");
	public static final Field NOTES2 = new Field("NOTES2", "TEXT");
	public static final Field GWNOTESFORMAT = new Field("GWNOTESFORMAT", "INTEGER");
	public static final Field OWNERGUID = new Field("OWNERGUID", "TEXT");
	public static final Field OWNERNAME = new Field("OWNERNAME", "TEXT");
	public static final Field PAYMENT = new Field("PAYMENT", "TEXT");
	/**
	 * There are ten phone columns, against five each for mail, fax and IM.
	 */
	public static final Field PHONEFIELDSTR1 = new Field("PHONEFIELDSTR1", "TEXT");
	public static final Field PHONEFIELDSTR2 = new Field("PHONEFIELDSTR2", "TEXT");
	public static final Field PHONEFIELDSTR3 = new Field("PHONEFIELDSTR3", "TEXT");
	public static final Field PHONEFIELDSTR4 = new Field("PHONEFIELDSTR4", "TEXT");
	public static final Field PHONEFIELDSTR5 = new Field("PHONEFIELDSTR5", "TEXT");
	public static final Field PHONEFIELDSTR6 = new Field("PHONEFIELDSTR6", "TEXT");
	public static final Field PHONEFIELDSTR7 = new Field("PHONEFIELDSTR7", "TEXT");
	public static final Field PHONEFIELDSTR8 = new Field("PHONEFIELDSTR8", "TEXT");
	public static final Field PHONEFIELDSTR9 = new Field("PHONEFIELDSTR9", "TEXT");
	public static final Field PHONEFIELDSTR10 = new Field("PHONEFIELDSTR10", "TEXT");
	public static final Field POBOX1 = new Field("POBOX1", "TEXT");
	public static final Field POBOX2 = new Field("POBOX2", "TEXT");
	public static final Field POBOXZIP1 = new Field("POBOXZIP1", "TEXT");
	public static final Field POBOXZIP2 = new Field("POBOXZIP2", "TEXT");
	public static final Field POTOWN1 = new Field("POTOWN1", "TEXT");
	public static final Field POTOWN2 = new Field("POTOWN2", "TEXT");
	public static final Field PRIMARYORGANISATION = new Field("PRIMARYORGANISATION", "TEXT");
	public static final Field REBATE = new Field("REBATE", "TEXT");
	public static final Field SHOWOWNTICKETS = new Field("SHOWOWNTICKETS", "TEXT");
	public static final Field STREET1 = new Field("STREET1", "TEXT");
	public static final Field STREET2 = new Field("STREET2", "TEXT");
	public static final Field STREET3 = new Field("STREET3", "TEXT");
	public static final Field SUBURB1 = new Field("SUBURB1", "TEXT");
	public static final Field SUBURB2 = new Field("SUBURB2", "TEXT");
	public static final Field SUBURB3 = new Field("SUBURB3", "TEXT");
	public static final Field TITLE = new Field("TITLE", "TEXT");
	public static final Field TOWN1 = new Field("TOWN1", "TEXT");
	public static final Field TOWN2 = new Field("TOWN2", "TEXT");
	public static final Field TOWN3 = new Field("TOWN3", "TEXT");
	public static final Field TURNOVER = new Field("TURNOVER", "TEXT");
	public static final Field TURNOVEREURO = new Field("TURNOVEREURO", "TEXT");
	public static final Field UPDATEUSER = new Field("UPDATEUSER", "TEXT");
	/**
	 * The web fields start at 0 and run to 5, giving six columns, unlike the other numbered
	 * groups, which start at 1.
	 */
	public static final Field WWWFIELDSTR0 = new Field("WWWFIELDSTR0", "TEXT");
	public static final Field WWWFIELDSTR1 = new Field("WWWFIELDSTR1", "TEXT");
	public static final Field WWWFIELDSTR2 = new Field("WWWFIELDSTR2", "TEXT");
	public static final Field WWWFIELDSTR3 = new Field("WWWFIELDSTR3", "TEXT");
	public static final Field WWWFIELDSTR4 = new Field("WWWFIELDSTR4", "TEXT");
	public static final Field WWWFIELDSTR5 = new Field("WWWFIELDSTR5", "TEXT");
	public static final Field ZIP1 = new Field("ZIP1", "TEXT");
	public static final Field ZIP2 = new Field("ZIP2", "TEXT");
	public static final Field ZIP3 = new Field("ZIP3", "TEXT");

	/**
	 * Holds the column names, not the Field objects, of all ten phone fields, each exactly once,
	 * in the order to try them. PHONEFIELDSTR4 comes first, then 5, 2, 3 and 1, then 6 to 10 in
	 * sequence. For example, a contact with only PHONEFIELDSTR2 and PHONEFIELDSTR1 filled has
	 * PHONEFIELDSTR2 reached first. Changing this order changes which number a caller that walks
	 * it picks.
	 */
	public static final String[] phoneNumberPreferenceOrder = new String[] { 
		PHONEFIELDSTR4.name, 
		PHONEFIELDSTR5.name,
		PHONEFIELDSTR2.name, 
		PHONEFIELDSTR3.name, 
		PHONEFIELDSTR1.name, 
		PHONEFIELDSTR6.name, 
		PHONEFIELDSTR7.name, 
		PHONEFIELDSTR8.name, 
		PHONEFIELDSTR9.name, 
		PHONEFIELDSTR10.name };

	public Contact() {
		// The column list does not follow the declaration order above, and ACCOUNT_ID and
		// SERVER_SORT_ORDER are not in it. The final list of eleven fields includes ETAG and
		// GWISCONTACT.
		super("address", false, new Field[] { WRITABLE, DELETE_MARK,
				SERVER_ID, ETAG, ADDRESSCHECKDATE, ADDRESSLETTER, ADDRESSTERM,
				ADRNUMBER, BANKACCOUNTHOLDER, BANKACCOUNTNR, BANKZIPNR,
				BIRTHDAY, BIRTHDAYGREETINGS, BLOCKED_EMAILS, CATEGORY,
				CBADDRESS, CBFAX1, CBFAX2, CBFAX3, CBIM, CBMAIL, CBPHONE1,
				CBPHONE2, CBPHONE3, CBWEB, CHRISTIANNAME, CHRISTMASGREETINGS,
				COMPNAME, COMPNAME2, COUNTRY1, COUNTRY2, COUNTRY3, DEPARTMENT,
				FAXFIELDSTR1, FAXFIELDSTR2, FAXFIELDSTR3, FAXFIELDSTR4,
				FAXFIELDSTR5, FINANCIALINSTITUTE, FIRSTCONTACT,
				FIRSTCONTACTDATE, FOREIGNEDITPERMISSION, FUNCTION, GGUID,
				GWACCESSHELPDESKONLINE, GWADDRESSFORMAT, GWADDITIONALINFO1,
				GWADDITIONALINFO2, GWADDITIONALINFO3, GWBRANCH, GWDEACTIVATED,
				GWDUPLICATECHECK, GWISCONTACT, GWISEMPLOYEE,
				GWKEEPCONTACTSYNCHRON, GWPERSONINCHARGE,
				GWPHONETIC_CHRISTIANNAME, GWPHONETIC_COMPNAME,
				GWPHONETIC_NAME, GWSALESACTIVITYTYPEALLOWED,
				GWSALESACTIVITYTYPEPREFERRED, GWSTATE1, GWSTATE2, GWSTATE3,
				GWSTYPE, HDBLOCKEDFORSUPPORT, INSERTTIMESTAMP, INSERTUSER,
				INXMAIL_BOUNCES, ISORGANISATION, ITDANZAHLMA, MAILFIELDSTR1,
				MAILFIELDSTR2, MAILFIELDSTR3, MAILFIELDSTR4, MAILFIELDSTR5,
				NAME, NOTES, NOTES2, GWNOTESFORMAT, OWNERGUID, OWNERNAME,
				PAYMENT, PHONEFIELDSTR1, PHONEFIELDSTR2, PHONEFIELDSTR3,
				PHONEFIELDSTR4, PHONEFIELDSTR5, PHONEFIELDSTR6,
				PHONEFIELDSTR7, PHONEFIELDSTR8, PHONEFIELDSTR9,
				PHONEFIELDSTR10, POBOX1, POBOX2, POBOXZIP1, POBOXZIP2,
				POTOWN1, POTOWN2, PRIMARYORGANISATION, REBATE,
				SHOWOWNTICKETS, STREET1, STREET2, STREET3, SUBURB1, SUBURB2,
				SUBURB3, TITLE, TOWN1, TOWN2, TOWN3, TURNOVER, TURNOVEREURO,
				UPDATETIMESTAMP, UPDATEUSER, WWWFIELDSTR0, WWWFIELDSTR1,
				WWWFIELDSTR2, WWWFIELDSTR3, WWWFIELDSTR4, WWWFIELDSTR5,
				ZIP1, ZIP2, ZIP3, IMFIELDSTR1, IMFIELDSTR2, IMFIELDSTR3,
				IMFIELDSTR4, IMFIELDSTR5 }, new Set[] { newSet(new Field[] {
				SERVER_ID, GGUID }) }, new Field[] { GGUID, NAME,
				CHRISTIANNAME, COMPNAME, COMPNAME2, TOWN1, FUNCTION,
				FOREIGNEDITPERMISSION, GWISCONTACT, ADDRESSTERM, ETAG });
	}

	@Override
	public int getCockpitType() {
		// Always returns the constant 2 for contacts. The number is fixed per entity class, so any
		// change here affects whatever compares cockpit types.
		return 2;
	}

	@Override
	public BaseLastFiveEntity getLastFiveForDetails() {
		// Reads the contactLastFive member of the shared registry returned by getEntities(). The
		// search and category overrides below look up their members the same way, so a contact's
		// details link to the contact variants of those entities.
		return getEntities().contactLastFive;
	}

	@Override
	public BaseSearchEntity getSearchForDetails() {
		return getEntities().contactSearch;
	}

	@Override
	public BaseCategoryEntity getCategoryForDetails() {
		return getEntities().contactCategory;
	}
}
