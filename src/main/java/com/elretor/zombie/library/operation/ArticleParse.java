/*
 * Reads one article's Folio.xml manifest from the article's root folder and applies the parsed
 * result to the article. doWork builds the manifest path, opens a stream through the injected
 * factory and parses it with FolioXmlReader, using the right-binding flag given at construction.
 * It then calls updateWith with the operation's key. A missing manifest or a parse failure is
 * reported to the logging service as a viewer article error with a matching error type, logged,
 * and rethrown unchanged, so the operation still fails.
 */
package com.elretor.zombie.library.operation;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.parser.FolioReaderException;
import com.elretor.zombie.foliomodel.parser.FolioXmlReader;
import com.elretor.zombie.logging.LoggingService;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.vo.ArticleDescriptor;
import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

/**
 * Operation that parses the manifest of a single article.
 *
 */
public class ArticleParse extends Operation<Void> {

    @Inject
    LoggingService _loggingService;

    @Inject
    FolioXmlReader _folioXmlReader;

    @Inject
    FileUtils _fileUtils;

    @Inject
    StreamFactory _streamFactory;

    @Inject
    PersistenceManager _persistenceManager;


    /**
     * The article to parse, which the constructor also sets as this operation's owner.
     */
    private Article _article;

    /**
     * Passed unchanged to the XML reader when the manifest is parsed.
     */
    boolean _isRightBinding = false;

    /**
     * Creates a parse operation for the given article.
     * @param article
     * @param isRightBinding
     */
    public ArticleParse(final Article article, final boolean isRightBinding) {
        super(true);
        this._article = article;
        this._isRightBinding = isRightBinding;
        setOwner(article);
    }

    @Override
    public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException, Throwable {
        try {
            File articleRoot = this._article.getRoot();
            // The manifest path is the root's absolute path, the platform separator and Folio.xml;
            // for example, a root of articles/a1 gives articles/a1/Folio.xml in absolute form.
            File manifestFile = this._fileUtils.createFile(articleRoot.getAbsolutePath() + File.separatorChar + "Folio.xml");

            InputStream inputStream = _streamFactory.createFileInputStream(manifestFile);
            ArticleDescriptor desc =  this._folioXmlReader.readArticleFolioXml(inputStream, articleRoot, _isRightBinding);
            // _key comes from the Operation base class and is passed to the article together with
            // the descriptor.
            this._article.updateWith(this._key, desc);

        } catch (FileNotFoundException e) {
            // Both error paths send the same issue, article and reason fields and differ only in
            // error type: MISSING_DATA here and XML_PARSE below.
            this._loggingService.createLogBuilder()
                    .setIssueId(this._article.getFolio().getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.MISSING_DATA)
                    .setArticleId(_article.getId())
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE)
                    .send();
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Article manifest was not found %s", new Object[]{null});
            // Rethrown after reporting, so the caller sees the original exception and the
            // operation fails.
            throw e;
        } catch (FolioReaderException e) {
            this._loggingService.createLogBuilder()
                    .setIssueId(this._article.getFolio().getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
                    .setArticleId(_article.getId())
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE)
                    .send();
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");

            throw e;
        }
    }
}
