/*
 * Serves the "folioDataService" bridge path, answering script queries about the folio currently
 * shown in the viewer. Each call is routed by its method name to a handler that reads the folio
 * and its scroll positions. The handler replies through sendUpdate with a status flag and the
 * caller's callbackId, so script can match the answer. Sections are not modelled: section counts
 * and indexes equal the folio-wide ones.
 */
package com.elretor.zombie.jsapi;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.LayoutType;
import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class FolioDataApi extends JsApiService {

    private FolioViewModel _folioViewModel;
    private FolioViewUtils _folioViewUtils;

    @Inject
    FolioDataApi(FolioViewModel folioViewModel, FolioViewUtils folioViewUtils) {
        _folioViewModel = folioViewModel;
        _folioViewUtils = folioViewUtils;
    }

    @Override
    public String getName() {
        return "folioDataService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();

            JSONObject update = new JSONObject();

            json.put("path", getName());

            // Without a current folio, the init payload still carries an empty update object.
            Folio folio = _folioViewModel.getCurrentFolio();
            if (folio != null) {
                update.put("totalArticlesInFolio", folio.getArticles().size());
                update.put("totalArticlesInSection", folio.getArticles().size());
            }

            json.put("update", update);
        } catch (JSONException ex) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
            json = null;
        }
        return json;
    }

    @Override
    protected void call(JsApiAction apiCall) {
        try {
            String method = apiCall.data.getString("method");
            // optInt gives 0 when callbackId is missing or not numeric, so such replies carry
            // callback 0.
            int callbackId = apiCall.data.optInt("callbackId");

            Folio folio = _folioViewModel.getCurrentFolio();
            // With no current folio, no reply of any kind is sent, not even the warning for an
            // unknown method.
            if (folio != null) {
                if (method.equals("getTotalArticlesInSection")) {
                    JSONObject update = new JSONObject();
                    update.put("totalArticlesInSection", folio.getArticles().size());
                    sendSuccessUpdate(update, callbackId);
                } else if (method.equals("getArticleMetaData")) {
                    int relativeIndex = apiCall.data.optInt("relativeIndex");
                    sendArticleMetadata(folio, relativeIndex, callbackId);
                } else if (method.equals("getArticlePosition")) {
                    sendCurrentArticlePosition(folio, callbackId);
                } else {
                    DpsLog.w(
                            DpsLogCategory.JS_BRIDGE,
                            "Warning: the method received from javascript is not supported by native viewer: %s",
                            method
                    );
                }
            }
        } catch (JSONException e) {
            DpsLog.w(
                    DpsLogCategory.JS_BRIDGE,
                    e,
                    "Method not found on call action"
            );
        }
    }

    private void sendCurrentArticlePosition(Folio folio, int callbackId) throws JSONException {
        JSONObject update = new JSONObject();

        // The folio's focus index selects the article, and the page number is the article's own
        // focus index among its pages.
        int articleIndex = folio.getScrollPosition().getFocusIndex();
        Article article = folio.getArticles().get(articleIndex);

        update.put("currentIndexInFolio", articleIndex);
        update.put("currentIndexInSection", articleIndex);
        update.put("currentPageNumber", article.getScrollPosition().getFocusIndex());
        update.put("totalPageCount", _folioViewUtils.getCurrentArticleNumberOfPages(article));

        sendSuccessUpdate(update, callbackId);
    }

    private void sendArticleMetadata(Folio folio, int relativeIndex, int callbackId) throws JSONException {
        int currentIndex = folio.getScrollPosition().getFocusIndex();
        // Right-bound folios count relative offsets in the other direction. For example, focus 5
        // with relativeIndex 2 gives article 3 when right-bound and 7 otherwise. A result outside
        // 0 to size-1 is answered with NO_VALID_DATA.
        int articleIndex = folio.isRightBinding() ? currentIndex - relativeIndex : currentIndex + relativeIndex;

        if (articleIndex < 0 || articleIndex >= folio.getArticles().size()) {
            sendErrorUpdate(callbackId, FolioDataError.NO_VALID_DATA);
        } else {
            Article article = folio.getArticles().get(articleIndex);

            // Metadata is sent only once the article's manifest is loaded; otherwise the caller
            // gets ARTICLE_NOT_DOWNLOADED.
            if (article.isArticleManifestLoaded()) {
                JSONObject data = new JSONObject();
                data.put("title", article.getTitle());
                data.put("description", article.getDescription());
                data.put("author", article.getAuthor());
                data.put("kicker", article.getKicker());
                data.put("articleTOCPreviewURL", article.getTocThumbnail());
                // True only when the utilities report a horizontal layout for this article.
                data.put("isHorizontalSwipeOnly", _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL);
                data.put("hasFreePreview", false);

                sendSuccessUpdate(data, callbackId);
            } else {
                sendErrorUpdate(callbackId, FolioDataError.ARTICLE_NOT_DOWNLOADED);
            }
        }
    }

    /**
     * Adds status 1 and callbackId to the caller's own data object, then wraps it as the "update"
     * member of a new message.
     */
    private void sendSuccessUpdate(JSONObject data, int callbackId) throws JSONException {
        JSONObject message = new JSONObject();
        data.put("status", 1);
        data.put("callbackId", callbackId);
        message.put("update", data);
        sendUpdate(message);
    }

    private void sendErrorUpdate(int callbackId, FolioDataError error) throws JSONException {
        JSONObject message = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("status", 0);
        data.put("callbackId", callbackId);
        // The error code is the enum ordinal (NO_VALID_DATA 0, ARTICLE_NOT_DOWNLOADED 1), so
        // reordering the constants changes what script receives.
        data.put("errorCode", error.ordinal());
        data.put("errorMessage", error.toString());
        message.put("update", data);
        sendUpdate(message);
    }

    /**
     * toString returns the readable message, which sendErrorUpdate sends as errorMessage.
     */
    private enum FolioDataError {
        NO_VALID_DATA("Relative index value is not in range"),
        ARTICLE_NOT_DOWNLOADED("Requested Article is not downloaded");

        String _errorMessage;

        private FolioDataError(String errorMessage) {
            _errorMessage = errorMessage;
        }

        @Override
        public String toString() {
            return _errorMessage;
        }
    }
}
