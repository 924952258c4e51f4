/*
 * Robolectric tests that run a folio's download, pause and resume, failure and retry, cancel,
 * parse, update and archive through the real operations and model against LocalServer. setUp
 * copies the free sample folio into a per-test temporary folder and restarts the server on that
 * copy, so a test can change served files with write without touching the stubs. Tests act in the
 * middle of a download through whenViewable, which fires once the folio turns viewable after its
 * first article is in; there they pause, stop the server or change a file. Results are checked
 * through operation state, database rows, article flags and files on disk, with assertInstalled as
 * the shared end check.
 */
package com.elretor.zombie.library.operation;

import static com.elretor.zombie.TestSupport.get;
import static com.elretor.zombie.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elretor.zombie.TestSupport;
import com.elretor.zombie.ViewerException;
import com.elretor.zombie.ViewerExceptionCode;
import com.elretor.zombie.foliomodel.SupportedOrientations;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.PropertyChange;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.stubserver.LocalServer;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Download, pause and resume (across a restart), failures, cancel, update and archive of a folio, through the
 * real operations and model against the local server stand-in, serving a copy of the free sample folio.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioDownloadTest
{
    /**
     * JUnit creates and deletes a fresh folder for each test, so server files changed by one test
     * do not reach the next.
     */
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    private File _folios;
    /**
     * Only the latest handler is kept, and each test registers at most one.
     */
    private Signal.Handler<List<PropertyChange<Folio>>> _viewableHandler;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.startServer();
        _folios = _temp.getRoot();
        // The whole sample-free tree is copied; copy creates each directory before its files.
        copy(new File("stubs/folios/sample-free").toPath(), new File(_folios, "sample-free").toPath());
        // The server is stopped and started again so that it serves the temporary copy.
        LocalServer.stop();
        LocalServer.start(_folios);
    }

    @After
    public void tearDown()
    {
        LocalServer.stop();
    }

    @Test
    public void pausedDownloadResumesAfterRestart() throws Exception
    {
        Folio folio = folio();
        FolioDownload download = get(OperationFactory.class).createFolioDownload(folio);
        whenViewable(folio, download::pause);
        start(download);
        waitFor(() -> {
            // Waiting on the stored row rather than the object makes sure the pause is persisted,
            // because the restart below restores the download from the database.
            String[] row = FolioDownload.getDao().queryRaw("select state from foliodownload where id = ?", download.getId()).getFirstResult();
            return row != null && row[0].equals("PAUSED");
        });
        // The sample has five articles, so index 0 is the cover and index 4 is the last.
        Article cover = folio.getArticles().get(0), last = folio.getArticles().get(4);
        assertTrue(cover.isInstalled() && new File(cover.getRoot(), "Folio.xml").exists());
        assertFalse(last.isInstalled() || folio.isInstalled());

        // After the restart the model is rebuilt, so folio() returns a new Folio and its operation
        // comes from storage with the same id.
        TestSupport.restart();
        Folio again = folio();
        assertNotSame(folio, again);
        FolioDownload restored = (FolioDownload) again.getCurrentStateChangingOperation();
        assertEquals(download.getId(), restored.getId());
        assertTrue(restored.isPaused());
        assertTrue(restored.resume());
        // A download's row is deleted when it finishes, so its absence marks completion.
        waitFor(() -> FolioDownload.getDao().queryForId(restored.getId()) == null);
        assertNull(again.getCurrentStateChangingOperation());
        assertInstalled(again);
    }

    @Test
    public void badPartFailsCleanlyAndRetryGetsIt() throws Exception
    {
        // noise of a fixed size zips to a fixed size: once the first article is in, the last one's noise changes on
        // the server, so its part keeps the manifest's size but no longer its md5
        write("overlays/noise.bin", noise());
        Folio folio = folio();
        // The replacement has the same size but different bytes, so the part downloads fully and
        // then fails the md5 check.
        whenViewable(folio, () -> write("overlays/noise.bin", noise()));
        FolioDownload download = failed(folio);
        assertEquals(ViewerExceptionCode.INVALID_MD5, ((ViewerException) download.getThrowable()).getErrorCode());
        Article overlays = folio.getArticles().get(4);
        assertFalse(overlays.isInstalled() || folio.isInstalled());
        // The failed article leaves no Folio.xml behind.
        assertFalse(new File(overlays.getRoot(), "Folio.xml").exists());
        assertRetryCompletes(folio, download);
    }

    @Test
    public void lostConnectionFailsCleanlyAndRetryGetsIt() throws Exception
    {
        Folio folio = folio();
        // Stopping the server once the first article is in makes the next article's request fail.
        whenViewable(folio, LocalServer::stop);
        FolioDownload download = failed(folio);
        assertEquals(ViewerExceptionCode.NETWORK_UNAVAILABLE, ((ViewerException) download.getThrowable()).getErrorCode());
        assertTrue(folio.getArticles().get(0).isInstalled());
        assertFalse(folio.getArticles().get(4).isInstalled() || folio.isInstalled());
        // The server must serve again before the retry can complete.
        LocalServer.start(_folios);
        assertRetryCompletes(folio, download);
    }

    @Test
    public void cancelledDownloadLeavesNothing() throws Exception
    {
        Folio folio = folio();
        FolioDownload download = get(OperationFactory.class).createFolioDownload(folio);
        whenViewable(folio, download::pause);
        start(download);
        // Both conditions are awaited so the cancel starts from a paused download with one article
        // already on disk.
        waitFor(() -> download.isPaused() && folio.getArticles().get(0).isInstalled());
        // The root is saved before the cancel so its removal can be checked afterwards.
        File root = folio.getRoot();
        assertTrue(root.exists());
        assertTrue(download.cancel());
        waitFor(() -> folio.getCurrentStateChangingOperation() == null);
        assertEquals(OperationState.CANCELLED, download.getState());
        assertFalse(root.exists() || folio.isInstalled() || folio.isViewable() || folio.getArticles().get(0).isInstalled());
        // After the cancel the folio is back to being downloadable.
        assertTrue(folio.canDownload());
    }

    @Test
    public void readingStartsWhileLaterArticlesDownload() throws Exception
    {
        Folio folio = folio();
        FolioDownload download = get(OperationFactory.class).createFolioDownload(folio);
        whenViewable(folio, download::pause);
        start(download);
        waitFor(download::isPaused);
        // The parse starts while the download is paused after the first article.
        FolioParse parse = start(get(OperationFactory.class).createFolioParse(folio, 0));
        List<Article> articles = folio.getArticles();
        waitFor(() -> articles.get(0).isArticleManifestLoaded());
        assertFalse(articles.get(4).isInstalled() || articles.get(4).isArticleManifestLoaded());
        // The parse does not finish while later articles are still missing; it waits for them.
        assertFalse(parse.isDone());

        download.resume();
        // Once the download resumes, the parse goes on through the remaining articles and
        // completes.
        waitFor(parse::isDone);
        assertEquals(OperationState.COMPLETED, parse.getState());
        for (Article article : articles)
        {
            assertTrue(article.getId(), article.isArticleManifestLoaded());
        }
    }

    @Test
    public void anArticleSupportingMoreOrientationsThanTheFolioIsParsedWithTheRest() throws Exception
    {
        // The pages article's manifest is changed from portrait to always, so it supports more
        // orientations than the folio.
        write("pages/Folio.xml", new String(Files.readAllBytes(new File(_folios, "sample-free/pages/Folio.xml").toPath()), "UTF-8")
                .replace("orientation=\"portrait\"", "orientation=\"always\"").getBytes("UTF-8"));
        Folio folio = folio();
        FolioDownload download = start(get(OperationFactory.class).createFolioDownload(folio));
        waitFor(download::isDone);
        FolioParse parse = start(get(OperationFactory.class).createFolioParse(folio, 0));
        waitFor(parse::isDone);
        assertEquals(OperationState.COMPLETED, parse.getState());
        // Article 1 (pages) reports BOTH, and article 4 is still parsed after it.
        assertEquals(SupportedOrientations.BOTH, folio.getArticles().get(1).getOrientations());
        assertTrue(folio.getArticles().get(4).isArticleManifestLoaded());
    }

    @Test
    public void updateBringsTheNewVersionAndArchiveRemovesIt() throws Exception
    {
        Folio folio = folio();
        FolioDownload download = start(get(OperationFactory.class).createFolioDownload(folio));
        waitFor(download::isDone);
        assertInstalled(folio);
        Article oldPages = folio.getArticles().get(1);
        File pages = oldPages.getRoot();
        assertTrue(new File(pages, "page1.png").exists());

        // the publisher's new version: page1 is gone from the pages article, a note is added
        write("folio.properties", new String(Files.readAllBytes(new File(_folios, "sample-free/folio.properties").toPath()), "UTF-8")
                .replace("serverVersion=1", "serverVersion=2").getBytes("UTF-8"));
        Files.move(new File(_folios, "sample-free/pages/page1.png").toPath(), new File(_folios, "sample-free/pages/note.png").toPath());
        // The properties file is dated a minute ahead of now, which is newer than the copy made in
        // setUp.
        new File(_folios, "sample-free/folio.properties").setLastModified(System.currentTimeMillis() + 60000);
        LibraryModel library = get(LibraryModel.class);
        // The library must refresh from the server before the folio can report an update.
        library.update();
        waitFor(() -> library.getCurrentStateChangingOperation() == null);
        assertTrue(folio.canUpdate());

        FolioUpdate update = start(get(OperationFactory.class).createFolioUpdate(folio));
        waitFor(update::isDone);
        assertEquals(OperationState.COMPLETED, update.getState());
        assertInstalled(folio);
        assertEquals(2, folio.getInstalledVersion());
        assertFalse(folio.canUpdate());
        Article newPages = folio.getArticles().get(1);
        // The update installs a new Article object, so the old reference is kept only to check
        // that its directory is removed.
        assertNotSame(oldPages, newPages);
        assertEquals(2, newPages.getInstalledVersion());
        assertTrue(new File(newPages.getRoot(), "note.png").exists());
        assertFalse(new File(newPages.getRoot(), "page1.png").exists());

        FolioArchive archive = start(get(OperationFactory.class).createFolioArchive(folio));
        // Completion is awaited both in memory and as the archive's row being deleted.
        waitFor(() -> archive.isDone() && FolioArchive.getDao().queryForId(archive.getId()) == null);
        assertEquals(OperationState.COMPLETED, archive.getState());
        // Archiving removes the install flags and the old pages directory.
        assertFalse(folio.isInstalled() || folio.isViewable() || newPages.isInstalled() || pages.exists());
        assertTrue(folio.canDownload());
    }

    /**
     * Refreshes the library, waits for the refresh to end, and returns the sample-free folio.
     */
    private static Folio folio() throws Exception
    {
        final LibraryModel library = get(LibraryModel.class);
        library.update();
        waitFor(() -> library.getCurrentStateChangingOperation() == null);
        return library.getFolios().get("sample-free");
    }

    /**
     * Starts the operation on the app's BackgroundExecutor and returns it, so a test can create,
     * start and hold it in one line.
     */
    private static <T extends Operation<?>> T start(T operation) throws Exception
    {
        operation.start(get(BackgroundExecutor.class));
        return operation;
    }

    /**
     * Runs the action on the download's own thread when the first article is in and the folio becomes viewable (held
     * here: signals hold their handlers weakly).
     */
    private void whenViewable(Folio folio, Runnable action)
    {
        // The handler is stored in _viewableHandler so it is not collected while the download
        // runs.
        folio.getChangedSignal().add(_viewableHandler = new Signal.Handler<List<PropertyChange<Folio>>>()
        {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> changes)
            {
                for (PropertyChange<Folio> change : changes)
                {
                    // Only a change of isViewable to true triggers the action, and it runs once
                    // for each such change in the batch.
                    if (change.getPropertyName().equals("isViewable") && Boolean.TRUE.equals(change.getNewValue()))
                    {
                        action.run();
                    }
                }
            }
        });
    }

    /** Starts a download and waits for it to stop failed, kept for a retry (not terminal, still the folio's). */
    private static FolioDownload failed(Folio folio) throws Exception
    {
        FolioDownload download = start(get(OperationFactory.class).createFolioDownload(folio));
        waitFor(() -> download.getState() == OperationState.FAILED);
        // A failure that is not terminal leaves the download with the folio, so resume can retry
        // it.
        assertFalse(download.isFailureTerminal());
        assertSame(download, folio.getCurrentStateChangingOperation());
        return download;
    }

    private static void assertRetryCompletes(Folio folio, FolioDownload download) throws Exception
    {
        // Calling resume on a failed download retries it from where it stopped.
        assertTrue(download.resume());
        waitFor(() -> folio.getCurrentStateChangingOperation() == null);
        assertEquals(OperationState.COMPLETED, download.getState());
        assertInstalled(folio);
    }

    private static void assertInstalled(Folio folio)
    {
        assertTrue(folio.isInstalled() && folio.isViewable());
        // All five articles must be present and installed, each with its Folio.xml.
        assertEquals(5, folio.getArticles().size());
        for (Article article : folio.getArticles())
        {
            assertTrue(article.getId(), article.isInstalled() && new File(article.getRoot(), "Folio.xml").exists());
        }
    }

    private static byte[] noise()
    {
        // The noise is always 4096 bytes, and each call makes new random bytes, so two calls give
        // the same size with almost surely different contents.
        byte[] bytes = new byte[4096];
        new java.util.Random().nextBytes(bytes);
        return bytes;
    }

    private void write(String path, byte[] bytes)
    {
        try
        {
            Files.write(new File(_folios, "sample-free/" + path).toPath(), bytes);
        }
        catch (java.io.IOException e)
        {
            // The IOException is wrapped in an unchecked exception so write can be called inside a
            // Runnable lambda.
            throw new IllegalStateException(e);
        }
    }

    private static void copy(Path from, Path to) throws Exception
    {
        // Files.walk lists a directory before its contents, so each directory is copied (created
        // empty) before the files inside it.
        try (Stream<Path> paths = Files.walk(from))
        {
            for (Path path : (Iterable<Path>) paths::iterator)
            {
                Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
