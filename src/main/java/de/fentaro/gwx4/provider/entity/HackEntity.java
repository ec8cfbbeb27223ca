/*
 * Exposes one shared instance with no declared fields, used for contact images and
 * participant-to-address lookups through ProviderEntity. The image and address-marking methods
 * pass straight to the superclass. Address ids are cached in a static map keyed by participant
 * gguid. getAddressIdFromParticipantId fills the map on first request.
 * getAddressIdFromParticipantIdWithoutNetQuery only reads the map, so it returns null for any
 * gguid not yet resolved by the other method.
 */
package de.fentaro.gwx4.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;

import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.ServerCalls;
import de.fentaro.gwx4.provider.exceptions.ServerException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;

public class HackEntity extends ProviderEntity
{
    /**
     * Created lazily by getInstance; the public constructor can still make further instances.
     */
    private static HackEntity instance;
    
    /**
     * Static map from participant gguid to address id, shared by every instance.
     */
    private static HashMap<String, String> userAdressGguidMap;

    
    public static HackEntity getInstance()
    {
        if (instance == null)
        {
            instance = new HackEntity();
        }
        return instance;
    }

    public HackEntity()
    {
        // The unique set is built from an empty field list, matching the empty column list.
        super("hack_entity", false, new Field[] {}, new Set[] { newSet(new Field[] {}) } );
        
        // Each construction replaces the static map, so ids cached through an earlier instance are
        // dropped.
        userAdressGguidMap = new HashMap<String, String>();
    }

    public Drawable getContactImage(Context context, String gguid, Handler setDefaultImage) throws IOException, URISyntaxException, ServerException
    {
        // Wraps the superclass bitmap with the context's resources, so it is sized for the device
        // density.
        return new BitmapDrawable(context.getResources(), getContactImageBitmap(context, gguid, setDefaultImage));
    }

    @Override
    public Bitmap getContactImageThumbnail(Context context,
            String gguid, Handler setDefaultImageHandler)
            throws IOException, URISyntaxException, ServerException {
        return super.getContactImageThumbnail(context, gguid,
                setDefaultImageHandler);
    }

    @Override
    public Bitmap getContactImageBitmap(Context context, String gguid, Handler setDefaultImage) throws IOException, URISyntaxException, ServerException
    {
        return super.getContactImageBitmap(context, gguid, setDefaultImage);
    }

    @Override
    public ServerCalls.ContactImageResponse updateContactImage(File imageFile,
            Gguid gguid, String etag) throws ClientProtocolException, ServerException, IOException {
        return super.updateContactImage(imageFile, gguid, etag);
    }
    
    /**
     * Reads only the cache: null both for unknown gguids and for gguids whose lookup returned
     * null.
     */
    public String getAddressIdFromParticipantIdWithoutNetQuery(String value) {
    	return userAdressGguidMap.get(value);
    }

	@Override
	public String getAddressIdFromParticipantId(Context context, String gguid)
			throws Exception {
		// Uses containsKey rather than a null check, so a null superclass result is stored and not
		// fetched again for that gguid.
		if(!userAdressGguidMap.containsKey(gguid))
			userAdressGguidMap.put(gguid, super.getAddressIdFromParticipantId(context, gguid));
		
		return userAdressGguidMap.get(gguid);
	}

	@Override
	public void markParticipantIdAsAddresId(Context context, String gguid)
			throws Exception {
		super.markParticipantIdAsAddresId(context, gguid);
	}

	@Override
	public Uri insertNet(Context context, Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int updateNet(Context context, Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int deleteNet(Context context, Uri uri, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}
}
