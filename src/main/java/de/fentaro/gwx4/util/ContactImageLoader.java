package de.fentaro.gwx4.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.google.inject.Inject;

import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.provider.DatabaseHelper;
import de.fentaro.gwx4.provider.entity.HackEntity;

public class ContactImageLoader
{

    protected static FileLogger.Logger logger = FileLogger.getLogger(ContactImageLoader.class.getSimpleName());

    /**
     * Flag if image loaded
     */
    private boolean imageLoaded = false;

    /**
     * Image of the contact
     */
    private volatile Drawable contactImage;

    @Inject
    private DatabaseHelper databaseHelper;

    /**
     * Handler which is used to execute the retrieving runnables and receives the status messages
     */
    private Handler handler;

    private Context context;

    /**
     * Constructor
     * 
     * @param handler
     * @param context
     */
    public ContactImageLoader(Handler handler, Context context)
    {
        this.handler = handler;
        this.context = context;
    }

    /**
     * Returns the loaded image, or null if none has been loaded
     */
    public Drawable getContactImage()
    {
        return contactImage;
    }

    /**
     * Loads the image after delay.
     */
    public void loadImage(final Gguid gguid)
    {
        // One runnable is posted three times, so its attempt counter is shared across all posts.
        Runnable retrieveImage = new Runnable()
        {

            int triesToRetrieveImage = 0;

            @Override
            public void run()
            {
                // Once an image is loaded, or setImageLoaded(true) is called, the remaining posts
                // do nothing.
                if (!imageLoaded)
                {
                    triesToRetrieveImage++ ;
                    final int attempt = triesToRetrieveImage;
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Drawable image = null;
                            try
                            {
                                // 49: loading contact image
                                sendMessage(49);
                                // contactImage is volatile, so getContactImage on another thread
                                // sees the value the worker writes.
                                image = HackEntity.getInstance().getContactImage(context, gguid.idAsText, handler);
                            }
                            catch (Exception e)
                            {
                                logger.e("", e);
                            }

                            if (image != null)
                            { // Image exists:
                                contactImage = image;
                                // 1: draw contact image
                                sendMessage(1);
                                imageLoaded = true;

                            }
                            else
                            { // Image does not exist
                                // The default image is requested only when the third attempt also
                                // finds no image; earlier failures stay silent.
                                if (attempt == 3)
                                {
                                    // 50: draw default contact image
                                    sendMessage(50);
                                }
                            }
                        }

                    }).start();
                }
            }
        };

        // Attempts run 100 ms, 1 s and 3 s after the call, each on a new background thread.
        handler.postDelayed(retrieveImage, 100);
        handler.postDelayed(retrieveImage, 1000);
        handler.postDelayed(retrieveImage, 3000);
    }

    /**
     * Sends a message to the given handler
     * 
     * @param messageID
     */
    private void sendMessage(int messageID)
    {
        Message msg = Message.obtain();
        // Targets the loader's handler so the messages are delivered on that handler's thread.
        msg.setTarget(handler);
        msg.what = messageID;
        msg.sendToTarget();
    }

    public void setImageLoaded(boolean imageLoaded)
    {
        this.imageLoaded = imageLoaded;
    }
}
