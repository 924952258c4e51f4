/*
 * Generates the ORMLite table configuration file for the persisted model and operation classes,
 * and runs as a standalone Java program rather than inside the app.
 */
import com.elretor.zombie.library.operation.FolioArchive;
import com.elretor.zombie.library.operation.FolioDownload;
import com.elretor.zombie.library.operation.FolioUpdate;
import com.elretor.zombie.library.operation.SectionDownload;
import com.elretor.zombie.library.operation.SectionUpdate;
import com.elretor.zombie.library.preview.FolioPreviewRecord;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.OtherFolioPart;
import com.elretor.zombie.model.Section;
import com.elretor.zombie.model.Subscription;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {
	/**
	 * Holds every class that gets an entry in the generated file; a persisted class left out of
	 * this array gets no configuration written for it.
	 */
	private static final Class<?>[] CLASSES = new Class<?>[] {
		FolioPreviewRecord.class,
		Folio.class,
		Article.class,
		Section.class,
		OtherFolioPart.class,
		SectionDownload.class,
		FolioDownload.class,
		FolioUpdate.class,
		FolioArchive.class,
		SectionUpdate.class,
		Subscription.class
	};
	
	public static void main(String[] args) throws Exception {
		// The command-line arguments are ignored, and the output file name is fixed.
		writeConfigFile("ormlite_config.txt", CLASSES);
	}
}
