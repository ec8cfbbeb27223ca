/*
 * Turns item data such as document types, appointment dates and task priorities into Drawables
 * loaded through the Resources given to the constructor. The result is either a single fixed image
 * or a LayerDrawable that stacks text and shapes on a base image. Task icons depend on the static
 * priority color map: a priority gets a badge only when it is a key there, and the same map
 * supplies the badge's border and letter color.
 */
package de.fentaro.gwx4.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.provider.entity.details.Phonecall;
import de.fentaro.gwx4.widget.TextDrawable;

import java.util.HashMap;
import java.util.Locale;

public class IconBuilder {

	/**
	 * Keys are matched case-sensitively, so "A" gets a badge and "a" does not; adding a key here
	 * is enough to make a new priority valid and colored.
	 */
	public static final HashMap<String, Integer> priorityColorMap = new HashMap<String, Integer>();

	static {
		priorityColorMap.put("A", Color.rgb(0xb2, 0x00, 0x00));
		priorityColorMap.put("B", Color.rgb(0xff, 0x80, 0x00));
		priorityColorMap.put("C", Color.rgb(0x77, 0x77, 0x77));
	}

	/**
	 * Source of every image this builder returns.
	 */
	private Resources resources;

	public IconBuilder(Resources resources) {
		this.resources = resources;
	}

	public Drawable buildDocumentIcon(String documentContentType,
			String documentType) {
		return resources.getDrawable(getDocumentIconResId(documentContentType, documentType));
	}
	
	/**
	 * Content type wins over document type: ("url", "pdf") gives filetype_url, while ("file",
	 * "pdf") falls through to filetype_pdf. Null or unmatched values on both sides give
	 * filetype_unknown.
	 */
	public int getDocumentIconResId(String documentContentType, String documentType) {
		int resId;

		if (documentContentType != null) {
			// Upper-casing with Locale.ENGLISH keeps the comparison independent of the device
			// locale.
			String docContentType = documentContentType
					.toUpperCase(Locale.ENGLISH);

			if (docContentType.equals("URL")) {
				resId = R.drawable.filetype_url;
				return resId;
			} else if (docContentType.equals("MEMO")) {
				resId = R.drawable.objtype_document;
				return resId;
			}

		}

		if (documentType != null) {
			String docType = documentType.toUpperCase(Locale.ENGLISH);
			// Old and new Office formats share one icon: DOC and DOCX both map to filetype_docx,
			// and the same pairing holds below for DOT, PPT, XLS and XLT, as well as JPEG with
			// JPG.
			if (docType.equals("DOC") || docType.equals("DOCX")) {
				resId = R.drawable.filetype_docx;
				return resId;
			} else if (docType.equals("DOT")) {
				resId = R.drawable.filetype_dotx;
				return resId;
			} else if (docType.equals("DOTX")) {
				resId = R.drawable.filetype_dotx;
				return resId;
			} else if (docType.equals("PDF")) {
				resId = R.drawable.filetype_pdf;
				return resId;
			} else if (docType.equals("POT")) {
				resId = R.drawable.filetype_pot;
				return resId;
			} else if (docType.equals("PPT")) {
				resId = R.drawable.filetype_pptx;
				return resId;
			} else if (docType.equals("PPTX")) {
				resId = R.drawable.filetype_pptx;
				return resId;
			} else if (docType.equals("XLS")) {
				resId = R.drawable.filetype_xlsx;
				return resId;
			} else if (docType.equals("XLSX")) {
				resId = R.drawable.filetype_xlsx;
				return resId;
			} else if (docType.equals("XLT")) {
				resId = R.drawable.filetype_xltx;
				return resId;
			} else if (docType.equals("XLTX")) {
				resId = R.drawable.filetype_xltx;
				return resId;
			} else if (docType.equals("JPG")) {
				resId = R.drawable.filetype_jpg;
				return resId;
			} else if (docType.equals("JPEG")) {
				resId = R.drawable.filetype_jpg;
				return resId;
			} else if (docType.equals("BMP")) {
				resId = R.drawable.filetype_bmp;
				return resId;
			} else if (docType.equals("PNG")) {
				resId = R.drawable.filetype_png;
				return resId;
			}
		}

		resId = R.drawable.filetype_unknown;
		return resId;
	}

	/**
	 * The date selects one of three results: 0 gives the plain appointment image, a negative value
	 * gives the calendar image with no text, and a positive value gives the calendar with the
	 * short month and day drawn over it.
	 */
	public Drawable buildAppointmentIcon(long date) {

		if (date == 0) {
			Drawable footer = resources
					.getDrawable(R.drawable.objtype_appointment);
			return footer;
		}

		Drawable header = resources
				.getDrawable(R.drawable.objtype_appointment_calendar);

		Drawable d = header;

		if (date > 0) {

			TextDrawable left = new TextDrawable(XRMDateFormatter
					.getShortMonth(date), 16, 7);
			left.setAlign(Paint.Align.CENTER);
			left.setTextSize(7);
			left.setColor(Color.WHITE);
			left.setFakeBoldText(false);

			TextDrawable right = new TextDrawable(XRMDateFormatter
					.getShortDay(date), 16, 25);
			right.setAlign(Paint.Align.CENTER);
			right.setTextSize(17);

			// LayerDrawable draws layers in array order, so both labels paint over the calendar
			// image.
			d = new LayerDrawable(new Drawable[] { header, left, right });
		}
		return d;

	}

	/**
	 * A priority that is a key in priorityColorMap produces a four-layer icon: the task image, a
	 * translucent white badge, a border in the priority color, and the priority letter. Any other
	 * value, null included, returns the plain task image.
	 */
	public Drawable buildTaskIcon(String priority) {

		Drawable drawable;
		Drawable d = this.resources.getDrawable(R.drawable.objtype_task);

		// This check must come first: the badge helpers unbox priorityColorMap.get(priority),
		// which would throw a NullPointerException for an unknown priority.
		if (isValidTaskPriority(priority) == true) {
			Drawable background = getTaskPriorityBackground();
			Drawable border = getTaskPriorityBorder(priority);
			Drawable text = getTaskTextDrawable(priority);

			Drawable[] layers = new Drawable[] { d, background, border, text };
			LayerDrawable ld = new LayerDrawable(layers);

			// Layer 0 is pulled in 2dp from the right and 3dp from the bottom, while layers 1 and
			// 2 start 16dp from the left and 14dp from the top, so the badge overlaps the
			// lower-right corner of the image. The int casts drop fractional pixels, and the text
			// layer keeps no inset.
			ld.setLayerInset(0, 0, 0, (int) Graphics.convertDpToPixel(2), (int) Graphics.convertDpToPixel(3));
			ld.setLayerInset(1, (int) Graphics.convertDpToPixel(16), (int) Graphics
					.convertDpToPixel(14), 0, 0);
			ld.setLayerInset(2, (int) Graphics.convertDpToPixel(16), (int) Graphics
					.convertDpToPixel(14), 0, 0);

			drawable = ld;
		} else {
			drawable = d;
		}

		return drawable;

	}

	/**
	 * Draws the app name in bold at size 36 over the splash image, with the text layer inset 400dp
	 * from the left and top.
	 */
	public Drawable buildDevSplashScreen(String appName) {

		Drawable d = this.resources.getDrawable(R.drawable.login_splash_xrm);

		TextDrawable td = new TextDrawable(appName, 60, 60);
		td.setFakeBoldText(true);
		td.setTextSize(36);

		LayerDrawable ret = new LayerDrawable(new Drawable[] { d, td });
		ret.setLayerInset(1, (int) Graphics.convertDpToPixel(400), (int) Graphics
				.convertDpToPixel(400), 0, 0);

		return ret;
	}

	/**
	 * This and the following object-type builders return one fixed image for any argument value.
	 */
	public Drawable buildAddressCategoryIcon(String category) {
		return resources.getDrawable(R.drawable.objtype_address_category);
	}

	public Drawable buildPhonecallIcon(String phonecall) {
		// The resource id comes from Phonecall, which picks it from the state string.
		int resId = Phonecall.getPhonecallStateIcon(phonecall);
		return resources.getDrawable(resId);
	}

	public Drawable buildJobIcon(String job) {
		return resources.getDrawable(R.drawable.objtype_job);
	}

	public Drawable buildReportIcon(String report) {
		return resources.getDrawable(R.drawable.objtype_report);
	}

	public Drawable buildProjectIcon(String project) {
		return resources.getDrawable(R.drawable.objtype_project);
	}

	public Drawable buildCampusEventIcon(String campusevent) {
		return resources.getDrawable(R.drawable.objtype_campus_event);
	}

	public Drawable buildOpportunityIcon(String opportunity) {
		return resources.getDrawable(R.drawable.objtype_opportunity);
	}

	public Drawable buildQuestionaireIcon(String questionaire) {
		return resources.getDrawable(R.drawable.objtype_questionnaire);
	}

	public Drawable buildVoucherIcon(String voucher) {
		return resources.getDrawable(R.drawable.objtype_voucher);
	}

	public Drawable buildCategoryIcon(String category) {
		return resources.getDrawable(R.drawable.objtype_category);
	}

	private Drawable getTaskTextDrawable(String priority) {

		// Text and color both come from the priority; for example, "B" is drawn in rgb(0xff, 0x80,
		// 0x00).
		TextDrawable d = new TextDrawable(priority, 19, 31);
		d.setFakeBoldText(false);
		d.setColor(priorityColorMap.get(priority));
		return d;
	}

	private Drawable getTaskPriorityBackground() {
		GradientDrawable drawable = new GradientDrawable();
		// Alpha 0xaa is 170 of 255, about 67% opacity, so the task image shows faintly through the
		// white badge.
		drawable.setAlpha(0xaa);
		drawable.setCornerRadius(2.0f);
		drawable.setColor(0xffffffff);
		return drawable;
	}

	private Drawable getTaskPriorityBorder(String priority) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setAlpha(0xff);
		drawable.setCornerRadius(2.0f);
		// The fill is fully transparent, so only the 1px stroke in the priority color shows,
		// outlining the badge that layer 1 fills.
		drawable.setColor(0x00000000);
		drawable.setStroke(1, priorityColorMap.get(priority));
		return drawable;
	}

	/**
	 * True only for a key of priorityColorMap; null returns false because the map holds no null
	 * key.
	 */
	public static boolean isValidTaskPriority(String priority) {

		Integer i = priorityColorMap.get(priority);
		return i != null;
	}

}
