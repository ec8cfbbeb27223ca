/*
 * Shows the details of one document record, identified by its gguid, and offers a header button
 * that either opens a downloaded file or an external link. A cursor loader for the record feeds
 * processCursor, which fills the header, sets the file type and link fields, starts a download
 * into the shared DownloadQueue and hands the cursor to the adapter. Download progress comes back
 * through the DownloadEventListener callbacks, which update the header text and its ClipDrawable
 * background. Clicks, and the end of a download, open the file or link through an ACTION_VIEW
 * intent, guarded by the controller's event lock 2.
 */
package de.fentaro.gwx4.fragment.details;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.typed.details.DocumentDetailsAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.fragment.dialog.MarketDialogFragment;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.interfaces.DownloadEventListener;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.ServerCalls;
import de.fentaro.gwx4.provider.entity.details.Document;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.DownloadQueue;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Document detail screen; the header button row is removed when the record has neither a file type
 * nor an external link.
 */
public class DocumentDetailsFragment extends BaseDetailsFragment implements DownloadEventListener,
        AlertDialogFragmentListener, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Header row holding the open button; nulled in onDestroyView, so the handler checks it before
     * hiding it.
     */
    private LinearLayout documentOpen;

    private static FileLogger.Logger logger = FileLogger.getLogger(DocumentDetailsFragment.class.getSimpleName());

    /**
     * Process-wide queue keyed by gguid; onClick, onFinished and cancelDownload read the task,
     * file and mime type registered in getHeaderInfo.
     */
    private final DownloadQueue downloadQueue = DownloadQueue.getInstance();

    private DocumentDetailsAdapter mAdapter;

    /**
     * Set from the record in getHeaderInfo; a non-null value means a downloadable file and takes
     * priority over externalLink when clicking.
     */
    private String fileType;
    private String externalLink;

    private ImageView typeIcon;
    private TextView openText;
    private TextView sizeText;
    /**
     * Background of openText, used as a progress bar through its level; reset to 0 on begin,
     * cancel and finish.
     */
    private ClipDrawable clipper;

    /**
     * Size in whole kilobytes, computed with integer division before being stored as a float.
     */
    private float documentSize;
    private int documentIcon;

    /**
     * Button label text: the keyword in double quotes, or the plain default document string.
     */
    private String documentName;

    /**
     * Builds a fragment bound to the given record id; initFragment must run before the fragment is
     * added so gguid is known to the loaders.
     */
    public static DocumentDetailsFragment newInstance(String gguid) {

        DocumentDetailsFragment newFragment = new DocumentDetailsFragment();
        newFragment.initFragment(gguid);

        return newFragment;
    }

    /**
     * Receives messages posted from callbacks, here the download error from onError, and ignores
     * everything once the controller reports the browser is no longer running.
     */
    private final BaseDetailsHandler handler = new BaseDetailsHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (controller.isBrowserRunning()) {
                switch (msg.what) {
                    // download error
                    case 48:
                        // The payload is the two-element array built in onError: the exception
                        // first, then the gguid.
                        Object[] args = (Object[]) msg.obj;
                        try {
                            // The header view may already be gone after onDestroyView, so the
                            // button is only hidden and the header removed while it exists.
                            if (documentOpen != null) {
                                documentOpen.setVisibility(View.GONE);
                                list.removeHeaderView(header);
                            }
                            onDownloadTaskError((Exception) args[0], (String) args[1]);
                        } catch (Exception e) {
                            logger.e("", e);
                        }
                        break;
                }
                // Other message codes fall through to the base handler as well as code 48.
                super.handleMessage(msg);
            }
        }
    };

    @Override
    public void onDestroy() {
        logger.d("onDestroy");
        // Stops this record's download before teardown so its listener callbacks do not hit a
        // destroyed fragment.
        cancelDownload();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is the outer container; the document layout inflated next is added into
        // its fragmentContent group at the end.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        logger.d("onCreateView");
        View v = inflater.inflate(R.layout.fragment_document_details, container, false);

        initButtons(v);

        list = (ListView) v.findViewById(R.id.list);
        list.setOnItemClickListener(this);

        // An empty placeholder footer is added first so it stays above the dossier footer added on
        // phones.
        View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
        list.addFooterView(placeHolder);

        crashFixOnKitKatInit(inflater, container, list);

        footer = inflater.inflate(R.layout.include_dossier_button, null);
        header = inflater.inflate(R.layout.include_document_button, null);
        documentOpen = (LinearLayout) header.findViewById(R.id.documentOpen);
        documentOpen.findViewById(R.id.item_ll).setOnClickListener(this);
        openText = (TextView) header.findViewById(R.id.item_text);
        sizeText = (TextView) header.findViewById(R.id.item_subtext);
        typeIcon = (ImageView) header.findViewById(R.id.item_icon);

        // The item text background must be a ClipDrawable in the layout, otherwise this cast
        // throws.
        clipper = (ClipDrawable) openText.getBackground();

        // The header is added before setAdapter; getHeaderInfo may later remove it when the record
        // has nothing to open.
        list.addHeaderView(header);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) list.getLayoutParams();
        list.setLayoutParams(layoutParams);

        // On phones the details header is hidden and a footer button opens the dossier drawer of
        // the parent tab controller instead.
        if (isPhone) {
            openText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
            v.findViewById(R.id.details_header).setVisibility(View.GONE);
            getLayer().setDrawerVisibility(View.VISIBLE);
            setupPhoneNavigationBar();

            final TabController tabCtrlr = getParentTabController();
            Button btnOpenDossier = (Button) footer.findViewById(R.id.dossierOpen);
            btnOpenDossier.setTextColor(resources.getColor(R.color.white));
            btnOpenDossier.setText(R.string.dossier);
            btnOpenDossier.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabCtrlr.requestDrawerOpen();
                }
            });
            list.addFooterView(footer);
        }

        mAdapter = new DocumentDetailsAdapter(getActivity(), getFormSchema(), null);
        list.setAdapter(mAdapter);

        // Loaders are only started once per instance; when the form schema is not loaded yet the
        // schema loader runs first and the document loader is left to follow it.
        if (!initialized) {
            // 19: document loader, 16: form schema loader
            if (isFormSchemaLoaded()) {
                getLoaderManager().initLoader(19, null, this);
            } else {
                getLoaderManager().initLoader(16, null, this);
            }
            initialized = true;
        }

        // The loading overlay stays on until checkHideLoader sees the document cursor processed.
        setLoaderWithDarkenerOn(true);
        ((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        logger.d("onCreateLoader");
        Loader loader;
        switch (id) {
            case 19:
                Uri documentURI = Uri.withAppendedPath(entities.document.getContentUri(), gguid);
                CursorLoader cursorLoader = new CursorLoader(getActivity(), documentURI, null,
                        Document.GGUID.name + " = ?", new String[]{gguid}, null);
                loader = cursorLoader;
                break;
            default:
                loader = super.onCreateLoader(id, args);
        }
        return loader;
    }

    @Override
    protected void processCursor(int loaderID, Cursor cursor) {
        // The base class decides whether this cursor should be processed at all.
        if (beforeProcessCursor(loaderID, cursor)) {
            switch (loaderID) {
                case 19:
                    is_loaded = true;

                    logCursorData(cursor);
                    // Order matters: getHeaderInfo sets fileType and externalLink and
                    // getOpenButtonData sets documentIcon, and hideUnnecessaryDatas reads all
                    // three.
                    getHeaderInfo(cursor);
                    getOpenButtonData(cursor);
                    hideUnnecessaryDatas();
                    mAdapter.setData(cursor);
                    checkHideLoader();

                    // When recreated from a layer no new download starts, so the label is set
                    // straight to the open text instead of waiting for onFinished.
                    if (fileType != null && recreatedFromLayer) {
                        openText.setText(getActivity().getString(R.string.open_document, documentName));
                    }

                    break;
                default:
                    super.processCursor(loaderID, cursor);
                    break;
            }
        }

    }

    /**
     * Hides the loading overlay only after the document cursor set is_loaded.
     */
    private void checkHideLoader() {
        if (is_loaded)
            setLoaderWithDarkenerOn(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        logger.d("onLoaderReset");
        mAdapter.setData(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onClick(View v) {
        if (controller.getEventLock(2)) {
            if (fileType != null && !fileType.equals("")) {
                // A file is only opened when its task is registered under this gguid and has
                // finished; a click during download does nothing.
                if (downloadQueue.containsKey(gguid) && downloadQueue.getStatus(gguid) == AsyncTask.Status.FINISHED) {
                    File file = downloadQueue.getFile(gguid);
                    if (file != null && file.exists()) {
                        logger.d("File exists, try to open it...");
                        Uri path = Uri.fromFile(file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(path, downloadQueue.getMimeType(gguid));
                        logger.d("mime type: " + downloadQueue.getMimeType(gguid));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app can view this mime type, so a market dialog is shown
                            // searching for the file type.
                            MarketDialogFragment dialog = MarketDialogFragment.newInstance();
                            dialog.setSearchFor(fileType);
                            dialog.showDialog(controller, fragmentManager);
                        }
                    }
                }
            } else if (externalLink != null && !externalLink.equals("")) {
                logger.d("link");
                if (!externalLink.startsWith("http://") && !externalLink.startsWith("https://"))
                    externalLink = "http://" + externalLink;
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(externalLink));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    MarketDialogFragment dialog = MarketDialogFragment.newInstance();
                    dialog.showDialog(controller, fragmentManager);
                }
            }
            controller.freeEventLock();
        }
    }

    /**
     * Reads the first row to set the layer title, the file type and link, start the download and
     * decide whether the header stays.
     */
    private void getHeaderInfo(Cursor cursor) {
        TextView mainText = (TextView) view.findViewById(R.id.textDocumentMainText);
        if (cursor.moveToFirst()) {
            fragmentTitle = CursorUtility.getString(cursor, Document.KEYWORD.name);
            mainText.setText(R.string.details);
            // Tablets show the keyword as layer name, falling back to the unknown-document string
            // when empty; phones use the generic title from getFragmentTitle.
            if (!isPhone) {
                if (Utility.isEmpty(fragmentTitle))
                    fragmentTitle = getString(R.string.unknown_document);
                if (getLayer() != null)
                    getLayer().setLayerName(fragmentTitle);
            } else {
                if (getLayer() != null)
                    getLayer().setLayerName(getFragmentTitle());
            }

            fileType = CursorUtility.getString(cursor, Document.GWFILETYPE.name);
            logger.w("getHeaderInfo fileType =" + fileType);
            externalLink = CursorUtility.getString(cursor, Document.EXTERNALLINK.name);
            logger.w("getHeaderInfo externalLink =" + externalLink);

            // A link shows the button labelled as an open-url action.
            if (externalLink != null) {
                documentOpen.setVisibility(View.VISIBLE);
                openText.setText(getActivity().getString(R.string.open_url));
            }

            if (fileType != null) {
                documentOpen.setVisibility(View.VISIBLE);

                // The task is put in the queue under the gguid before it starts, so onClick and
                // cancelDownload can find it; its arguments are gguid, file type and title.
                if (!recreatedFromLayer) {
                    ServerCalls.DownloadTask dt = new ServerCalls.DownloadTask(getActivity(), 1);
                    downloadQueue.put(gguid, dt);
                    dt.setDownloadEventListener(this);
                    dt.execute(gguid, fileType, fragmentTitle);
                }
            }

            // With nothing to open the header is removed and the list's top margin is zeroed.
            if (externalLink == null && fileType == null) {
                list.removeHeaderView(header);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) list.getLayoutParams();
                layoutParams.topMargin = 0;
                list.setLayoutParams(layoutParams);
                logger.w("header removed");
            }
        }
    }

    /**
     * Fills the button's size text and type icon from the first row.
     */
    private void getOpenButtonData(Cursor cursor) {
        if (cursor.moveToFirst()) {
            String defaultDocumentName = getString(R.string.document);
            documentName = CursorUtility.getString(cursor, Document.KEYWORD.name, defaultDocumentName);
            // A keyword such as Report becomes "Report" with quotes; the default name stays
            // unquoted.
            if (!documentName.equals(defaultDocumentName))
                documentName = "\"" + documentName + "\"";
            // Integer division truncates, e.g. 2560 bytes gives 2, shown as 2.0 KB because the
            // value is a float.
            documentSize = CursorUtility.getInt(cursor, Document.GWDOCUMENTSIZE.name).intValue() / 1024;
            documentIcon = new IconBuilder(getResources()).getDocumentIconResId(
                    CursorUtility.getString(cursor, Document.TYPE.name),
                    CursorUtility.getString(cursor, Document.GWFILETYPE.name));

            sizeText.setText(documentSize + " KB");
            typeIcon.setImageResource(documentIcon);
        }
    }

    /**
     * Hides adapter rows the header already conveys: the file type when the icon recognises it,
     * the subject for files, and the size text for links.
     */
    private void hideUnnecessaryDatas() {
        if (documentIcon != R.drawable.filetype_unknown)
            mAdapter.hideFiletype();
        if (fileType != null)
            mAdapter.hideSubject();
        if (externalLink != null)
            sizeText.setVisibility(View.GONE);
    }

    /**
     * Cancels this record's queued task if present; any exception from the queue is printed and
     * swallowed.
     */
    public void cancelDownload() {
        try {
            if (downloadQueue.containsKey(gguid)) {
                downloadQueue.cancel(gguid, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBegin(String gguid) {
        try {
            FragmentActivity a = getActivity();
            if (a != null) {
                clipper.setLevel(0);
                openText.setText(a.getString(R.string.doc_download));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        try {
            FragmentActivity a = getActivity();
            if (a != null) {
                clipper.setLevel(0);
                openText.setText(a.getString(R.string.doc_cancelled));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdate(int progress) {
        try {
            FragmentActivity a = getActivity();
            if (a != null) {
                // Each update widens the clip by 100 of the drawable's 0 to 10000 level range,
                // independent of the reported percentage.
                clipper.setLevel(clipper.getLevel() + 100);
                if (openText != null)
                    openText.setText(a.getString(R.string.doc_download) + "... " + (progress >= 100 ? 99 : progress) + "%");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinished(File file, String gguid) {
        try {
            FragmentActivity activity = getActivity();
            // If the fragment is detached the file is not opened automatically.
            if (activity == null)
                return;
            openText.setText(activity.getString(R.string.open_document, documentName));
            clipper.setLevel(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Opens the downloaded file at once with the same intent and fallback as onClick, using
        // the file passed to the callback and the queue's mime type.
        if (controller.getEventLock(2)) {
            if (fileType != null && !fileType.equals("") && file != null && file.exists()) {
                logger.d("File exists, try to open it...");
                Uri path = Uri.fromFile(file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(path, downloadQueue.getMimeType(gguid));
                logger.d("mime type: " + downloadQueue.getMimeType(gguid));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    MarketDialogFragment dialog = MarketDialogFragment.newInstance();
                    dialog.setSearchFor(fileType);
                    dialog.showDialog(controller, fragmentManager);
                }
            }
            controller.freeEventLock();
        }

    }

    @Override
    public void onError(Exception e, String gguid) {
        // Errors are not handled here; the exception and gguid go to the handler as message 48,
        // which hides the button and reports the error.
        messageToUIThread(handler, 48, new Object[]{e, gguid});
    }

    @Override
    public void onCloseAlertDialog() {
    }

    @Override
    protected ProviderEntity getProviderEntity() {
        return entities.document;
    }

    /**
     * Returns null while detached, since getString needs an attached fragment.
     */
    @Override
    public String getFragmentTitle() {
        boolean isFragmentDetached = isDetached();
        return !isFragmentDetached ? getString(R.string.document) : null;
    }

    @Override
    protected FormSchema instantiateFormSchema() {
        return instantiateDocumentFormSchema(getFormSchemaKey());
    }

    /**
     * Static so the document schema can be built from a key without a fragment; the first
     * category, with id -1, holds the gguid, type and external link.
     */
    public static FormSchema instantiateDocumentFormSchema(String formSchemaKey) {
        return new FormSchema(formSchemaKey, new ArrayList<FieldCategory>(Arrays.asList(
                new FieldCategory(-1, Arrays.asList(
                        new Field(Document.GGUID, 0, true, false),
                        new Field(Document.TYPE, 0, true, false),
                        new Field(Document.EXTERNALLINK, 0, true, false)
                ), null),
                new FieldCategory(R.string.details, Arrays.asList(
                        new Field(Document.KEYWORD, 16, true, true),
                        new Field(Document.GWFILETYPE, 0, true, true)
                ), null),
                new FieldCategory(R.string.cform_cat_document, Arrays.asList(
                        new Field(Document.INSERTUSER, 0, true, true),
                        new Field(Document.INSERTTIMESTAMP, 0, true, true),
                        new Field(Document.UPDATEUSER, 0, true, true),
                        new Field(Document.UPDATETIMESTAMP, 0, true, true)
                ), null),
                new FieldCategory(R.string.keywords, Arrays.asList(
                        new Field(Document.NOTES, 1, true, true, false, true)
                ), null),
                new FieldCategory(R.string.permission, Arrays.asList(
                        new Field(Document.FOREIGNEDITPERMISSION, 0, true, true)
                ), null),
                new FieldCategory(R.string.cform_cat_notizen, Arrays.asList(
                        new Field(Document.NOTES2, 1, true, true)
                ), null)
        )));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.d("onDestroyView() - " + getFragmentTag());
        openText = null;
        documentOpen = null;
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_documents;
    }
}
