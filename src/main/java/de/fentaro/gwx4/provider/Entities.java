/*
 * Holds one instance of every content-provider entity as a public field, collects them in a fixed
 * list, and answers lookups over that list. Field initializers run top to bottom, so each
 * dependent entity is built after the parent it receives. The constructor then puts every field
 * into one unmodifiable list. All later work runs over that list in its order: handing out match
 * ids, filling a UriMatcher, finding the entity for a match id, and mapping a net id to its cache
 * id. Callers get the registry through getInstance. They must call initMatchIds before
 * getUriMatcher or either lookup, because all three read the ids it assigns.
 */
package de.fentaro.gwx4.provider;

import android.content.UriMatcher;

import de.fentaro.gwx4.provider.entity.Account;
import de.fentaro.gwx4.provider.entity.AdditionalFields;
import de.fentaro.gwx4.provider.entity.Cockpit;
import de.fentaro.gwx4.provider.entity.Description;
import de.fentaro.gwx4.provider.entity.Dossier;
import de.fentaro.gwx4.provider.entity.DossierTemp;
import de.fentaro.gwx4.provider.entity.ErrorLog;
import de.fentaro.gwx4.provider.entity.Holiday;
import de.fentaro.gwx4.provider.entity.OpportunityPosition;
import de.fentaro.gwx4.provider.entity.Participant;
import de.fentaro.gwx4.provider.entity.Permission;
import de.fentaro.gwx4.provider.entity.PhonecallInCalendar;
import de.fentaro.gwx4.provider.entity.ReportHistoryEntity;
import de.fentaro.gwx4.provider.entity.Schema;
import de.fentaro.gwx4.provider.entity.Server;
import de.fentaro.gwx4.provider.entity.Ugr;
import de.fentaro.gwx4.provider.entity.VoucherPosition;
import de.fentaro.gwx4.provider.entity.category.ContactCategory;
import de.fentaro.gwx4.provider.entity.category.DocumentCategory;
import de.fentaro.gwx4.provider.entity.category.JobCategory;
import de.fentaro.gwx4.provider.entity.category.OpportunityCategory;
import de.fentaro.gwx4.provider.entity.category.PhonecallCategory;
import de.fentaro.gwx4.provider.entity.category.ProjectCategory;
import de.fentaro.gwx4.provider.entity.category.QuestionaireCategory;
import de.fentaro.gwx4.provider.entity.category.ReportCategory;
import de.fentaro.gwx4.provider.entity.category.TaskCategory;
import de.fentaro.gwx4.provider.entity.category.VoucherCategory;
import de.fentaro.gwx4.provider.entity.details.Appointment;
import de.fentaro.gwx4.provider.entity.details.CampusCampchronology;
import de.fentaro.gwx4.provider.entity.details.CampusCourseStructure;
import de.fentaro.gwx4.provider.entity.details.CampusEvent;
import de.fentaro.gwx4.provider.entity.details.CampusExam;
import de.fentaro.gwx4.provider.entity.details.CampusLecturer;
import de.fentaro.gwx4.provider.entity.details.CampusModule;
import de.fentaro.gwx4.provider.entity.details.CampusStudy;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.provider.entity.details.Document;
import de.fentaro.gwx4.provider.entity.details.Email;
import de.fentaro.gwx4.provider.entity.details.HVProduct;
import de.fentaro.gwx4.provider.entity.details.HVReceipt;
import de.fentaro.gwx4.provider.entity.details.HVReportText;
import de.fentaro.gwx4.provider.entity.details.HVShorthandText;
import de.fentaro.gwx4.provider.entity.details.HVTransactionVolume;
import de.fentaro.gwx4.provider.entity.details.Job;
import de.fentaro.gwx4.provider.entity.details.Opportunity;
import de.fentaro.gwx4.provider.entity.details.Phonecall;
import de.fentaro.gwx4.provider.entity.details.Project;
import de.fentaro.gwx4.provider.entity.details.Questionaire;
import de.fentaro.gwx4.provider.entity.details.Report;
import de.fentaro.gwx4.provider.entity.details.Task;
import de.fentaro.gwx4.provider.entity.details.Voucher;
import de.fentaro.gwx4.provider.entity.lastfive.ContactLastFive;
import de.fentaro.gwx4.provider.entity.lastfive.DocumentLastFive;
import de.fentaro.gwx4.provider.entity.lastfive.JobLastFive;
import de.fentaro.gwx4.provider.entity.lastfive.OpportunityLastFive;
import de.fentaro.gwx4.provider.entity.lastfive.PhonecallLastFive;
import de.fentaro.gwx4.provider.entity.lastfive.ProjectLastFive;
import de.fentaro.gwx4.provider.entity.lastfive.QuestionaireLastFive;
import de.fentaro.gwx4.provider.entity.lastfive.TaskLastFive;
import de.fentaro.gwx4.provider.entity.lastfive.VoucherLastFive;
import de.fentaro.gwx4.provider.entity.linkedto.BaseLinkedToEntity;
import de.fentaro.gwx4.provider.entity.search.CampusEventSearch;
import de.fentaro.gwx4.provider.entity.search.CompanyContactSearch;
import de.fentaro.gwx4.provider.entity.search.ContactSearch;
import de.fentaro.gwx4.provider.entity.search.DocumentSearch;
import de.fentaro.gwx4.provider.entity.search.JobSearch;
import de.fentaro.gwx4.provider.entity.search.OpportunitySearch;
import de.fentaro.gwx4.provider.entity.search.PhonecallSearch;
import de.fentaro.gwx4.provider.entity.search.ProjectSearch;
import de.fentaro.gwx4.provider.entity.search.QuestionaireSearch;
import de.fentaro.gwx4.provider.entity.search.TaskSearch;
import de.fentaro.gwx4.provider.entity.search.VoucherSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The registry of every entity of the ServerProvider. Each entity owns one database table and four
 * match ids (see ProviderEntity.initMatchIds). Dependent entities (last five, search, linked-to,
 * category, positions, report history) are built after their parent, because their constructors
 * read the parent's table name and fields. HackEntity is not registered: it has no columns and no
 * table, and keeps its own singleton.
 */
public class Entities {

	/**
	 * Set only inside the synchronized getInstance, so it is written under the class lock.
	 */
	private static Entities instance;

	// local and session tables
	public final Account account = new Account();
	public final Server server = new Server();
	public final ErrorLog errorLog = new ErrorLog();
	public final Schema schema = new Schema();
	public final Description description = new Description();
	public final AdditionalFields additionalFields = new AdditionalFields();
	public final Permission permission = new Permission();
	public final Participant participant = new Participant();
	public final Ugr ugr = new Ugr();
	public final Dossier dossier = new Dossier();
	public final DossierTemp dossierTemp = new DossierTemp();
	/**
	 * Built with the constructor that takes no parent, unlike appointmentLinkedTo, contactLinkedTo
	 * and documentLinkedTo below, which each get their parent entity.
	 */
	public final BaseLinkedToEntity baseLinkedTo = new BaseLinkedToEntity();

	// calendar and cockpit
	public final Appointment appointment = new Appointment();
	/**
	 * Java runs field initializers in textual order. If this line moved above appointment, it
	 * would receive null instead of the appointment entity.
	 */
	public final BaseLinkedToEntity appointmentLinkedTo = new BaseLinkedToEntity(appointment);
	public final Holiday holiday = new Holiday();
	public final PhonecallInCalendar phonecallInCalendar = new PhonecallInCalendar();
	public final Cockpit cockpit = new Cockpit();

	// contacts
	public final Contact contact = new Contact();
	/**
	 * Every entity from here to contactLinkedTo takes contact as its parent, so all of them must
	 * stay below the contact field. The same holds for each group further down.
	 */
	public final ContactLastFive contactLastFive = new ContactLastFive(contact);
	public final ContactSearch contactSearch = new ContactSearch(contact);
	public final CompanyContactSearch companyContactSearch = new CompanyContactSearch(contact);
	public final ContactCategory contactCategory = new ContactCategory(contact);
	public final BaseLinkedToEntity contactLinkedTo = new BaseLinkedToEntity(contact);

	// documents
	public final Document document = new Document();
	public final DocumentLastFive documentLastFive = new DocumentLastFive(document);
	public final DocumentSearch documentSearch = new DocumentSearch(document);
	public final DocumentCategory documentCategory = new DocumentCategory(document);
	public final BaseLinkedToEntity documentLinkedTo = new BaseLinkedToEntity(document);

	public final Email email = new Email();

	// jobs (table "task")
	public final Job job = new Job();
	public final JobLastFive jobLastFive = new JobLastFive(job);
	public final JobSearch jobSearch = new JobSearch(job);
	public final JobCategory jobCategory = new JobCategory(job);

	// tasks (table "todo")
	public final Task task = new Task();
	public final TaskLastFive taskLastFive = new TaskLastFive(task);
	public final TaskSearch taskSearch = new TaskSearch(task);
	public final TaskCategory taskCategory = new TaskCategory(task);

	// opportunities
	public final Opportunity opportunity = new Opportunity();
	public final OpportunityLastFive opportunityLastFive = new OpportunityLastFive(opportunity);
	public final OpportunitySearch opportunitySearch = new OpportunitySearch(opportunity);
	public final OpportunityCategory opportunityCategory = new OpportunityCategory(opportunity);
	public final OpportunityPosition opportunityPosition = new OpportunityPosition(opportunity);

	// phone calls
	public final Phonecall phonecall = new Phonecall();
	public final PhonecallLastFive phonecallLastFive = new PhonecallLastFive(phonecall);
	public final PhonecallSearch phonecallSearch = new PhonecallSearch(phonecall);
	public final PhonecallCategory phonecallCategory = new PhonecallCategory(phonecall);

	// projects
	public final Project project = new Project();
	public final ProjectLastFive projectLastFive = new ProjectLastFive(project);
	public final ProjectSearch projectSearch = new ProjectSearch(project);
	public final ProjectCategory projectCategory = new ProjectCategory(project);

	// questionnaires
	public final Questionaire questionaire = new Questionaire();
	public final QuestionaireLastFive questionaireLastFive = new QuestionaireLastFive(questionaire);
	public final QuestionaireSearch questionaireSearch = new QuestionaireSearch(questionaire);
	public final QuestionaireCategory questionaireCategory = new QuestionaireCategory(questionaire);

	// reports; the history table must be "report_history"
	public final Report report = new Report();
	public final ReportCategory reportCategory = new ReportCategory(report);
	/**
	 * Report has only a category and a history entity here, with no last-five or search entity.
	 * Both must still be declared after report.
	 */
	public final ReportHistoryEntity reportHistory = new ReportHistoryEntity(report, "report", "report");

	// vouchers
	public final Voucher voucher = new Voucher();
	public final VoucherLastFive voucherLastFive = new VoucherLastFive(voucher);
	public final VoucherSearch voucherSearch = new VoucherSearch(voucher);
	public final VoucherCategory voucherCategory = new VoucherCategory(voucher);
	/**
	 * Like opportunityPosition, this positions entity takes its parent header entity and so
	 * follows it.
	 */
	public final VoucherPosition voucherPosition = new VoucherPosition(voucher);

	// HV objects
	public final HVProduct hvProduct = new HVProduct();
	public final HVReceipt hvReceipt = new HVReceipt();
	public final HVReportText hvReportText = new HVReportText();
	public final HVShorthandText hvShorthandText = new HVShorthandText();
	public final HVTransactionVolume hvTransactionVolume = new HVTransactionVolume();

	// campus objects
	public final CampusCampchronology campusCampchronology = new CampusCampchronology();
	public final CampusCourseStructure campusCourseStructure = new CampusCourseStructure();
	public final CampusEvent campusEvent = new CampusEvent();
	/**
	 * The only campus entity with a parent, so it must stay below campusEvent. The other campus
	 * entities have no ordering constraint.
	 */
	public final CampusEventSearch campusEventSearch = new CampusEventSearch(campusEvent);
	public final CampusExam campusExam = new CampusExam();
	public final CampusLecturer campusLecturer = new CampusLecturer();
	public final CampusModule campusModule = new CampusModule();
	public final CampusStudy campusStudies = new CampusStudy();

	/**
	 * Fixed once the constructor ends. Its order decides which entity wins in getEntityFromMatchId
	 * and convertToCacheId, because both return on the first match.
	 */
	private final List<ProviderEntity> entities;

	/**
	 * The constructor body runs after all field initializers, so every field is already built
	 * here. A new field must also be added to the list below. Otherwise it gets no match ids, adds
	 * no uris, and no lookup can find it.
	 */
	private Entities() {
		List<ProviderEntity> l = new ArrayList<ProviderEntity>();
		// Lists all 75 public entity fields once each, in declaration order.
		Collections.addAll(l,
				account, server, errorLog, schema, description, additionalFields, permission, participant, ugr,
				dossier, dossierTemp, baseLinkedTo,
				appointment, appointmentLinkedTo, holiday, phonecallInCalendar, cockpit,
				contact, contactLastFive, contactSearch, companyContactSearch, contactCategory, contactLinkedTo,
				document, documentLastFive, documentSearch, documentCategory, documentLinkedTo,
				email,
				job, jobLastFive, jobSearch, jobCategory,
				task, taskLastFive, taskSearch, taskCategory,
				opportunity, opportunityLastFive, opportunitySearch, opportunityCategory, opportunityPosition,
				phonecall, phonecallLastFive, phonecallSearch, phonecallCategory,
				project, projectLastFive, projectSearch, projectCategory,
				questionaire, questionaireLastFive, questionaireSearch, questionaireCategory,
				report, reportCategory, reportHistory,
				voucher, voucherLastFive, voucherSearch, voucherCategory, voucherPosition,
				hvProduct, hvReceipt, hvReportText, hvShorthandText, hvTransactionVolume,
				campusCampchronology, campusCourseStructure, campusEvent, campusEventSearch, campusExam,
				campusLecturer, campusModule, campusStudies);
		// Wraps l without copying it. Because l is local, nothing else can change the list
		// afterwards. Calling add or remove on the wrapper throws UnsupportedOperationException.
		entities = Collections.unmodifiableList(l);
	}

	/**
	 * The single registry; built on the first call, which needs no Context (ServerProvider.onCreate
	 * runs before the Application).
	 */
	public static synchronized Entities getInstance() {
		// If two threads make the first call at the same time, the lock makes the second one see
		// the instance the first one built. Only one registry is ever created.
		if (instance == null) {
			instance = new Entities();
		}
		return instance;
	}

	/**
	 * Every registered entity, each with its own table.
	 */
	public List<ProviderEntity> getEntities() {
		// Returns the same read-only list on every call, so callers can iterate it but cannot
		// change the registry.
		return entities;
	}

	/**
	 * Gives every entity its four match ids. Must run before getUriMatcher.
	 */
	public void initMatchIds(ServerProvider sp) {
		// Runs in list order. Every entity receives the same provider object.
		for (ProviderEntity e : entities) {
			e.initMatchIds(sp);
		}
	}

	/**
	 * A new matcher holding the uris of every entity; ServerProvider adds its own paths afterwards.
	 */
	public UriMatcher getUriMatcher() {
		// A fresh matcher on every call, so the paths a caller adds later do not leak into the
		// next matcher. Uris that no entity registers make UriMatcher.match return NO_MATCH.
		UriMatcher m = new UriMatcher(UriMatcher.NO_MATCH);
		for (ProviderEntity e : entities) {
			e.addUrisToUriMatcher(m);
		}
		return m;
	}

	/**
	 * The entity owning the given match id (net or cache, single or list), or null.
	 */
	public ProviderEntity getEntityFromMatchId(int matchId) {
		// A linear scan over all entities that checks each entity's four ids.
		for (ProviderEntity e : entities) {
			// Suppose an entity had match id 10, list id 11, cached id 12 and cached list id 13.
			// Any of 10 to 13 would return that entity, as long as no earlier entity in the list
			// also uses that id.
			if (matchId == e.getMatchId() || matchId == e.getListMatchId() || matchId == e.getCachedMatchId()
					|| matchId == e.getCachedListMatchId()) {
				return e;
			}
		}
		// Reached for ids that no entity owns, such as paths the ServerProvider adds itself.
		// Callers must handle null.
		return null;
	}

	/**
	 * Maps a net match id to the cache id of the same entity (single to cached single, list to cached
	 * list). Cache ids and unknown ids are returned unchanged.
	 */
	public int convertToCacheId(int matchId) {
		// Only the two net ids are compared, so a cache id never matches here and falls through to
		// the end.
		for (ProviderEntity e : entities) {
			if (matchId == e.getMatchId()) {
				return e.getCachedMatchId();
			}
			// Continuing the example above, 11 maps to 13 and 10 maps to 12.
			if (matchId == e.getListMatchId()) {
				return e.getCachedListMatchId();
			}
		}
		// Cache ids come back unchanged: in the example, 12 returns 12, as long as no entity's net
		// id is 12. Ids no entity owns also come back unchanged.
		return matchId;
	}
}
