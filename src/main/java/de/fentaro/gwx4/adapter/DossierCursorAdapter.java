/*
 * Lists dossier link rows from a cursor. Each row joins two objects (GGUID1 with OBJECTTYPE1, and
 * GGUID2 with OBJECTTYPE2). bindView shows the side that is not the parent object the list belongs
 * to. It picks an icon by object type: a date icon for appointments, an extension icon for
 * documents, a cached contact picture or static icon for addresses, the static map for other
 * types, and an unknown icon otherwise. It also sets a sub text from the plus info and sort date.
 * newView builds and tags the holder that bindView reads. A row is selected when its shown gguid
 * matches the value passed to setSelectedGGUID.
 */
package de.fentaro.gwx4.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.cache.ThumbnailLoader;
import de.fentaro.gwx4.provider.entity.Dossier;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.util.XRMDateFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DossierCursorAdapter extends LazyLoaderCursorAdapter
{
  private static final int TIME_STRING_FLAGS_SHORT = 16385;
  private static FileLogger.Logger logger = FileLogger.getLogger(DossierCursorAdapter.class.getSimpleName());

  /**
   * Object type strings as found in the OBJECTTYPE columns; these fields are public and not final.
   */
  public static String OBJECT_TYPE_SHOW_ALL = "SHOW_ALL";
  public static String OBJECT_TYPE_APPOINTMENT = "APPOINTMENT";
  public static String OBJECT_TYPE_HOLIDAY = "HOLIDAY";
  public static String OBJECT_TYPE_ADDRESS = "ADDRESS";
  public static String OBJECT_TYPE_DOCUMENT = "DOCUMENT";
  public static String OBJECT_TYPE_GWOPPORTUNITY = "GWOPPORTUNITY";
  public static String OBJECT_TYPE_GWDISTRIBUTION = "GWDISTRIBUTION";
  public static String OBJECT_TYPE_PROJECT = "PROJECT";
  public static String OBJECT_TYPE_TASK = "TASK";
  public static String OBJECT_TYPE_EMAILSTORE = "EMAILSTORE";
  public static String OBJECT_TYPE_GWCMCAMPAIGN = "GWCMCAMPAIGN";
  public static String OBJECT_TYPE_GWPHONECALL = "GWPHONECALL";
  public static String OBJECT_TYPE_GWREPORT = "GWREPORT";
  public static String OBJECT_TYPE_TODO = "TODO";
  public static String OBJECT_TYPE_BSPRODUCT = "BSPRODUCT";
  public static String OBJECT_TYPE_GWSLLEAD = "GWSLLEAD";
  public static String OBJECT_TYPE_BSVOUCHER = "BSVOUCHER";
  public static String OBJECT_TYPE_BESUCHSBERICHT = "BESUCHSBERICHT";
  public static String OBJECT_TYPE_GWQUESTIONAIRE = "GWQUESTIONAIRE";
  public static String OBJECT_TYPE_ITDEXTERNALCOST = "ITDEXTERNALCOST";
  public static String OBJECT_TYPE_ITDTRANCHE = "ITDTRANCHE";
  public static String OBJECT_TYPE_ITDPRODUSAGE = "ITDPRODUSAGE";
  public static String OBJECT_TYPE_BSPRODUCTGROUP = "BSPRODUCTGROUP";
  public static String OBJECT_TYPE_ITDRESPLAN = "ITDRESPLAN";
  public static String OBJECT_TYPE_ITDRISK = "ITDRISK";
  public static String OBJECT_TYPE_ITDSA = "ITDSA";
  public static String OBJECT_TYPE_ITDSPESEN = "ITDSPESEN";
  public static String OBJECT_TYPE_ITDTIME = "ITDTIME";
  public static String OBJECT_TYPE_ITDTARGET = "ITDTARGET";
  public static String OBJECT_TYPE_HV_RECEIPT = "RECEIPT";
  public static String OBJECT_TYPE_HV_PRODUCT = "PRODUCT";
  public static String OBJECT_TYPE_HV_REPORT_TEXT = "REPORTTEXT";
  public static String OBJECT_TYPE_HV_TRANSACTION_VOLUME = "TRANSACTION_VOLUME";
  public static String OBJECT_TYPE_HV_SHORTHAND_TEXT = "SHORTHANDTEXT";
  public static String OBJECT_TYPE_HV_RECEIPT_POSITION = "RECEIPTPOSITION";
  public static String OBJECT_TYPE_CAMPUS_EXAM = "CAMPUS_DONT_HAVE_DOSSIER";

  /**
   * Built once in the static block and wrapped unmodifiable. Types without an entry, such as
   * SHOW_ALL and the ITD types, map to null.
   */
  public static final Map<String, Integer> iconMap;

  static
  {
    Map<String, Integer> tempMap = new HashMap<String, Integer>();
    tempMap.put(OBJECT_TYPE_APPOINTMENT, R.drawable.objtype_appointment);
    tempMap.put(OBJECT_TYPE_HOLIDAY, R.drawable.objtype_holiday);
    tempMap.put(OBJECT_TYPE_ADDRESS, R.drawable.objtype_address);
    tempMap.put(OBJECT_TYPE_DOCUMENT, R.drawable.objtype_document);
    tempMap.put(OBJECT_TYPE_GWOPPORTUNITY, R.drawable.objtype_opportunity);
    tempMap.put(OBJECT_TYPE_GWDISTRIBUTION, R.drawable.objtype_distribution);
    tempMap.put(OBJECT_TYPE_PROJECT, R.drawable.objtype_project);
    tempMap.put(OBJECT_TYPE_TASK, R.drawable.objtype_job);
    tempMap.put(OBJECT_TYPE_EMAILSTORE, R.drawable.objtype_email);
    tempMap.put(OBJECT_TYPE_GWCMCAMPAIGN, R.drawable.objtype_campaign);
    tempMap.put(OBJECT_TYPE_GWPHONECALL, R.drawable.objtype_phonecall);
    tempMap.put(OBJECT_TYPE_GWREPORT, R.drawable.objtype_report);
    tempMap.put(OBJECT_TYPE_TODO, R.drawable.objtype_task);
    tempMap.put(OBJECT_TYPE_BSPRODUCT, R.drawable.objtype_product);
    tempMap.put(OBJECT_TYPE_BSPRODUCTGROUP, R.drawable.objtype_productgroup);
    tempMap.put(OBJECT_TYPE_GWSLLEAD, R.drawable.objtype_sllead);
    tempMap.put(OBJECT_TYPE_BSVOUCHER, R.drawable.objtype_voucher);
    tempMap.put(OBJECT_TYPE_BESUCHSBERICHT, R.drawable.objtype_report);
    tempMap.put(OBJECT_TYPE_GWQUESTIONAIRE, R.drawable.objtype_questionnaire);
    tempMap.put(OBJECT_TYPE_HV_PRODUCT, R.drawable.objtype_hv_product);
    tempMap.put(OBJECT_TYPE_HV_REPORT_TEXT, R.drawable.objtype_hv_report_text);
    tempMap.put(OBJECT_TYPE_HV_TRANSACTION_VOLUME, R.drawable.objtype_hv_transaction_volume);
    tempMap.put(OBJECT_TYPE_HV_SHORTHAND_TEXT, R.drawable.objtype_hv_shorthandtext);
    tempMap.put(OBJECT_TYPE_HV_RECEIPT, R.drawable.objtype_hv_receipt);
    iconMap = Collections.unmodifiableMap(tempMap);
  }

  /**
   * Exact, case-sensitive lookup that returns null for unmapped types.
   */
  public static Integer getIconResIdForObjectType(String objectType)
  {
    return iconMap.get(objectType);
  }

  private IconBuilder iconBuilder;
  private ThumbnailLoader contactImageLoader;
  /**
   * Compared case-insensitively against the holder's gguid in bindView.
   */
  private String selectedGGUID;
  /**
   * A link side whose type and gguid both equal parentType and parentGGUID is treated as the
   * parent and is not shown.
   */
  private String parentGGUID;
  private String parentType;

  /**
   * Besides the widgets, the public fields record the shown side's gguid, type and keyword for
   * code that reads the view's tag.
   */
  public static class ViewHolder
  {
    ImageView dossierIcon;
    TextView dossierName;
    TextView dossierPlusInfo;
    ImageView itemArrow;
    public String gguid;
    public String dossierType;
    public String name;
  }

  public DossierCursorAdapter(String selectedGGUID, Context context, Cursor c, String parentType, String parentGGUID)
  {
    super(context, c);
    this.selectedGGUID = selectedGGUID;
    this.parentType = parentType;
    this.parentGGUID = parentGGUID;
    iconBuilder = new IconBuilder(context.getResources());
    // Here the loader is only asked for already cached pictures.
    contactImageLoader = new ThumbnailLoader(context);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor)
  {
    logger.d("bindView");
    // determine currently displayed dossier on list
    ViewHolder ddh = (ViewHolder) view.getTag();
    // A view without a holder is left unbound.
    if(ddh == null)
    {
      logger.e("holder is null!");
      return;
    }

    String dossierKeyword = CursorUtility.getString(cursor, Dossier.KEYWORD.name);
    String dossierPlusInfo = CursorUtility.getString(cursor, Dossier.PLUSINFO.name);

    String dossierGguidTarget = CursorUtility.getString(cursor, Dossier.GGUID1.name);
    String dossierGguidSource = CursorUtility.getString(cursor, Dossier.GGUID2.name);
    String dossierTypeTarget = CursorUtility.getString(cursor, Dossier.OBJECTTYPE1.name);
    String dossierTypeSource = CursorUtility.getString(cursor, Dossier.OBJECTTYPE2.name);

    // set main title of item
    ddh.dossierName.setText(dossierKeyword);
    ddh.name = dossierKeyword;
    // Pairs of gguid then type, target first. The loop visits the type indexes 1 and 3 and reads
    // each gguid at pos - 1.
    String[] types =
    { dossierGguidTarget, dossierTypeTarget, dossierGguidSource, dossierTypeSource };

    // Hidden first, then shown only for a side that is not the parent.
    ddh.itemArrow.setVisibility(View.GONE);

    boolean dossierIsClickable = false;

    // find out which one is NOT the parent
    for(int pos = 1; pos < types.length; pos = pos + 2)
    {
      logger.d("type:" + types[pos] + " gguid:" + types[pos - 1]);
      // A side is skipped only if both its type and its gguid match the parent, ignoring case. If
      // both sides pass, the source side runs last and its values end up in the holder and the
      // icon.
      if(!(types[pos].equalsIgnoreCase(parentType) && types[pos - 1].equalsIgnoreCase(parentGGUID)))
      {
        dossierIsClickable = true;
        ddh.gguid = types[pos - 1];
        // With no sort date, dateTimeStr stays empty and cal keeps the current time.
        String dateStr = CursorUtility.getString(cursor, Dossier.SORTDATE.name);
        String dateTimeStr = "";
        Calendar cal = new GregorianCalendar();
        if(Utility.isNotEmpty(dateStr))
        {
          cal.setFirstDayOfWeek(Calendar.MONDAY);
          cal.setTimeInMillis(DateConverter.getCalendarFromString(dateStr).getTimeInMillis());
          dateTimeStr = XRMDateFormatter.getDateTimeWithDash(cal.getTimeInMillis());
        }
        if(types[pos].equalsIgnoreCase(OBJECT_TYPE_APPOINTMENT))
        {
          // The icon is drawn from cal, so it shows the sort date, or today when no date is
          // stored.
          ddh.dossierIcon.setImageDrawable(iconBuilder.buildAppointmentIcon((cal.getTimeInMillis())));
          if(dossierPlusInfo != null)
          {
            String startTime = "";
            String endTime = "";
            // Plus info is read as "start, end". A part with three colon fields is converted from
            // a 12-hour marker. For example, "1:30:00 PM" splits into 1, 30 and "00 PM"; the
            // offset is 12, giving hour 13 and "13:30". "12:15:00 AM" gets offset -12 and gives
            // "00:15".
            String[] dates = dossierPlusInfo.split(", ");
            try
            {
              if(dates.length > 0)
              {
                String[] parts;
                int offset = 0;
                parts = dates[0].split("\\:");
                if(parts.length == 3)
                {
                  if(parts[2].endsWith(" AM"))
                  {
                    offset = Integer.parseInt(parts[0]) == 12 ? -12 : 0;
                    parts[2] = parts[2].replace(" AM", "");
                  }
                  if(parts[2].endsWith(" PM"))
                  {
                    offset = Integer.parseInt(parts[0]) == 12 ? 0 : 12;
                    parts[2] = parts[2].replace(" PM", "");
                  }
                  cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]) + offset);
                  cal.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
                  cal.set(Calendar.MILLISECOND, Integer.parseInt(parts[2]));
                  startTime = XRMDateFormatter.getDate("HH:mm", cal.getTime());
                }
                else
                {
                  // A part without exactly three fields is shown unchanged.
                  startTime = dates[0];
                }

                if(dates.length > 1)
                {
                  parts = dates[1].split("\\:");
                  if(parts.length == 3)
                  {
                    // Reset so that the start time's offset does not carry over to the end time.
                    offset = 0;
                    if(parts[2].endsWith(" AM"))
                    {
                      offset = Integer.parseInt(parts[0]) == 12 ? -12 : 0;
                      parts[2] = parts[2].replace(" AM", "");
                    }
                    if(parts[2].endsWith(" PM"))
                    {
                      offset = Integer.parseInt(parts[0]) == 12 ? 0 : 12;
                      parts[2] = parts[2].replace(" PM", "");
                    }
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]) + offset);
                    cal.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
                    cal.set(Calendar.MILLISECOND, Integer.parseInt(parts[2]));
                    endTime = XRMDateFormatter.getDate("HH:mm", cal.getTime());
                  }
                  else
                  {
                    endTime = dates[1];
                  }
                }
                // For example "13:30 - 14:00" then the date on a second line. With only a start
                // part, endTime stays "" and the line reads "13:30 - ".
                ddh.dossierPlusInfo.setText(startTime + " - " + endTime + "\n" + dateTimeStr);
              }
            }
            catch(NumberFormatException e)
            {
              // If any field is not numeric, the raw plus info is shown instead of converted
              // times.
              ddh.dossierPlusInfo.setText(dossierPlusInfo + "\n" + dateTimeStr);
            }
          }
          else
          {
            ddh.dossierPlusInfo.setText(dateTimeStr);
          }
        }
        else
        {
          if(types[pos].equalsIgnoreCase(OBJECT_TYPE_DOCUMENT))
          {
            String docExt = CursorUtility.getString(cursor, Dossier.DOCEXT.name);
            // Built with the fixed category "ARCHIVE" and the row's DOCEXT value.
            ddh.dossierIcon.setImageDrawable(new IconBuilder(context.getResources()).buildDocumentIcon("ARCHIVE", docExt));
          }
          else if(types[pos].equalsIgnoreCase(OBJECT_TYPE_ADDRESS))
          {
            // use the cached contact picture if there is one
            String gguid = types[pos - 1];
            logger.d("AAAAAAA OBJECT_TYPE_ADDRESS " + gguid);
            // Only the cache is checked. Without a cached picture the static address icon is used.
            Bitmap bm = contactImageLoader.getCachedImage(gguid);
            if(bm == null)
            {
              // The branch matched the type ignoring case, but the map keys are upper case, so the
              // type is upper-cased with a fixed locale before the lookup.
              ddh.dossierIcon.setImageResource(iconMap.get(types[pos].toUpperCase(Locale.ENGLISH)));
            }
            else
            {
              ddh.dossierIcon.setImageDrawable(new BitmapDrawable(context.getResources(), bm));
            }
          }
          else if(iconMap.containsKey(types[pos]))
          {
            ddh.dossierIcon.setImageResource(iconMap.get(types[pos]));
          }
          else
          {
            ddh.dossierIcon.setImageResource(R.drawable.objtype_unknown);
          }
          // The plus info and the date go on two lines, or the date alone when there is no plus
          // info.
          ddh.dossierPlusInfo.setText(dossierPlusInfo != null ? dossierPlusInfo + "\n" + dateTimeStr : dateTimeStr);
        }

        ddh.itemArrow.setVisibility(View.VISIBLE);
        ddh.dossierType = types[pos];
      }
    }
    // mark currently selected item
    boolean selected = (ddh.gguid != null && ddh.gguid.equalsIgnoreCase(selectedGGUID)) && dossierIsClickable;

    // Selected rows get white text over the tinted background; all others get black.
    int color = selected ? Color.WHITE : Color.BLACK;
    ddh.dossierName.setTextColor(color);
    ddh.dossierPlusInfo.setTextColor(color);
    // Uses the cursor position to pick the row shape.
    setBackground(selected, cursor, view);
    super.bindView(view, context, cursor);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent)
  {
    logger.d("newView");
    final ViewHolder holder = new ViewHolder();
    // The holder goes into the tag so that bindView can find its widgets without lookups.
    final View convertView = mInflater.inflate(R.layout.list_item_two_rows, null);
    holder.dossierIcon = (ImageView) convertView.findViewById(R.id.item_icon);
    holder.dossierName = (TextView) convertView.findViewById(R.id.list_item_two_rows_heading);
    holder.dossierPlusInfo = (TextView) convertView.findViewById(R.id.list_item_two_rows_subtext);
    holder.itemArrow = (ImageView) convertView.findViewById(R.id.item_arrow);
    convertView.setTag(holder);
    return convertView;
  }

  @Override
  public void setSelectedGGUID(String newSelectedGGUID)
  {
    logger.d("set new selected GGUID:" + newSelectedGGUID);
    selectedGGUID = newSelectedGGUID;
    // Rebinds the visible rows so that each one recomputes its selection against the new id.
    notifyDataSetChanged();

  }

  /**
   * Formats the instant as HH:mm in the device's default time zone; the UTC calendar only carries
   * the instant.
   */
  private String getLocaleTime(long timeMillis)
  {
    Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    c.setTimeInMillis(timeMillis);
    DateFormat df = new SimpleDateFormat("HH:mm");
    df.setTimeZone(TimeZone.getDefault());
    return df.format(c.getTime());
  }

}
