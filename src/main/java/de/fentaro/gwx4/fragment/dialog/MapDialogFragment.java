/*
 * Dialog that shows an address on a map page in a WebView and can hand the address to an external
 * maps app. The address comes in through the arguments bundle filled by newInstance. onCreateView
 * loads a local HTML page; once the page finishes, a background thread geocodes the address and
 * posts a JavaScript centerAt call back to the WebView. The accept button fires an ACTION_VIEW geo
 * intent and falls back to an error alert when no app can handle it.
 */
package de.fentaro.gwx4.fragment.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.util.FileLogger;

import java.io.IOException;
import java.util.List;

public class MapDialogFragment extends DialogFragmentBase implements View.OnClickListener
{

  private static String FRAGMENT_TAG = MapDialogFragment.class.getSimpleName();
  /**
   * Bundle key for the address, used by newInstance and onCreate.
   */
  private static String ENTRY_CONTACT_ADDRESS = "contact_address";
  private static FileLogger.Logger logger = FileLogger.getLogger(MapDialogFragment.class.getSimpleName());

  private String address;
  private WebView webGMaps;

  /**
   * Creates a new instance of MapDialogFragment
   *
   * @param address
   * @return MapDialogFragment
   */
  static public MapDialogFragment newInstance(String address)
  {
    MapDialogFragment mfd = new MapDialogFragment();

    Bundle args = new Bundle();
    args.putString(ENTRY_CONTACT_ADDRESS, address);

    mfd.setArguments(args);
    mfd.setFragmentTag(FRAGMENT_TAG);
    return mfd;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null)
    {
      this.address = savedInstanceState.getString(ENTRY_CONTACT_ADDRESS);
      logger.d("savedInstanceState recovered, with address data: " + this.address);
    }
    // The address is read from the arguments set by newInstance; without arguments it is null.
    this.address = getArguments() != null ? (String) getArguments().getString(ENTRY_CONTACT_ADDRESS) : null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View sv = super.onCreateView(inflater, container, savedInstanceState);
    View v = inflater.inflate(R.layout.dialog_content_gmaps, container, false);

    setDialogTitle(getString(R.string.map));
    setCancelOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        MapDialogFragment.this.dismiss();
      }
    });
    // Turns the accept button into a maps launcher, with a new icon and this fragment's onClick as
    // its listener.
    setAcceptIconResource(R.drawable.toolbar2_maps);
    setAcceptOnClickListener(this);

    this.webGMaps = (WebView) v.findViewById(R.id.webGoogleMap);

    WebSettings mapSettings = this.webGMaps.getSettings();
    // JavaScript must be enabled for the centerAt call sent after the page loads.
    mapSettings.setJavaScriptEnabled(true);
    this.webGMaps.setBackgroundColor(Color.TRANSPARENT);

    this.webGMaps.setWebViewClient(new WebViewClient()
    {
      @Override
      public void onPageFinished(final WebView view, String url)
      {
        // The geocoder may wait on the network, so it runs off the UI thread.
        new Thread(new Runnable()
        {
          public void run()
          {
            //Create a javascript call String
            Address addr = getLatLong(address);
            // When geocoding finds nothing or fails, lat and lon stay 0 and the map is centered at
            // 0,0. With a result at 48.1, 11.5 the call becomes javascript:centerAt(48.1,11.5).
            double lat = 0, lon = 0;
            if (addr != null)
            {
              lat = addr.getLatitude();
              lon = addr.getLongitude();
            }
            final String centerURL = "javascript:centerAt(" + lat + "," + lon + ")";
            // WebView calls must run on its UI thread, so the URL is posted back to the view
            // instead of being loaded from this worker thread.
            view.post(new Runnable()
            {
              public void run()
              {
                view.loadUrl(centerURL);
              }
            });
          }
        }).start();
      }
    });

    ((ViewGroup) sv.findViewById(R.id.dialogContent_fl)).addView(v);
    // The page loads after the WebViewClient is set, so onPageFinished reaches the handler above.
    this.webGMaps.loadUrl("file:///android_asset/gmaps.html");

    return sv;
  }

  private Address getLatLong(String fromAddress)
  {

    Address res = null;
    Geocoder geocoder = new Geocoder(XRMApplication.getAppContext());
    try
    {
      // Asks for at most one match and takes the first. An IOException, such as when the geocoding
      // service can't be reached, is logged and gives null.
      List<Address> addresses = geocoder.getFromLocationName(address, 1);
      if (addresses.size() != 0)
        res = addresses.get(0);
    } catch (IOException ex)
    {
      logger.e("", ex);
    }
    return res;
  }

  public void onClick(View v)
  {
    // A geo URI with coordinates 0,0 and a q query asks the receiving maps app to search for the
    // address text.
    Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                          Uri.parse("geo:0,0?q=" + address));

    try
    {
      startActivity(i);
    } catch (android.content.ActivityNotFoundException anfe)
    {
      logger.e("No GoogleMAps App -> PANIC");
      showAlertDialog(getString(R.string.error), getString(R.string.no_gmaps));
    }

  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    logger.d("onDestroyView() - " + getFragmentTag());
    // Unbind all controls
    this.webGMaps = null;
  }

}
