package de.fentaro.gwx4.support;

import java.util.List;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's content resolver, which tells a change of a URI to the observers of the URIs below it too, as a device
 * does (an observer hears of its URI's ancestors); Robolectric's own tells only those of the URI and of the URIs above.
 */
@Implements(ContentResolver.class)
public class DeviceContentResolver extends ShadowContentResolver {

	@Implementation
	@Override
	protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
		super.notifyChange(uri, observer, flags);
		List<Object> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers");
		for (Object e : entries) {
			Uri watched = ReflectionHelpers.getField(e, "uri");
			ContentObserver o = ReflectionHelpers.getField(e, "observer");
			if (o != observer && uri.getAuthority().equals(watched.getAuthority())
					&& watched.getPath().startsWith(uri.getPath() + "/")) {
				o.dispatchChange(false, uri);
			}
		}
	}
}
