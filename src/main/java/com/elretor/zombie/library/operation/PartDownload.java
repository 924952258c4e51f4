package com.elretor.zombie.library.operation;

import com.elretor.zombie.ViewerExceptionCode;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.distribution.DistributionService;
import com.elretor.zombie.library.operation.exceptions.PartDownloadException;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.FolioPart;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * Fetches one part's zip through the distribution service into the part's temp file (continuing a partial
 * file from its length), checks its size and md5, extracts it into the part's root and marks the part
 * installed. Not persisted: a section download starts a new one for every part still not installed.
 */
public class PartDownload extends Operation<PartDownload.Progress> {

	private static final int BUFFER_SIZE = 32 * 1024;

	@Inject DistributionService _distributionService;
	@Inject StreamFactory _streamFactory;
	@Inject FileUtils _fileUtils;

	private final FolioPart<?> _part;
	private File _temp = null;

	PartDownload(FolioPart<?> part) {
		super(true);
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
		_part = part;
		setOwner(part);
	}

	public FolioPart<?> getPart() {
		return _part;
	}

	@Override
	protected void doWork() throws Throwable {
		// a suspended download of the same part may still be closing its file
		synchronized (_part) {
			Folio folio = _part.getFolio();
			// The temp file depends on _key.
			File temp = _temp = _part.getTempFile(_key);
			_part.persist(); // keeps the temp file's name, so a restarted download continues it
			long size = _part.getDownloadSize();
			long downloaded = temp.length();
			// A temp file longer than the manifest size cannot be a prefix of the part, so it
			// starts over. With size 1000 and a temp file of 1200, the file is deleted and the
			// fetch starts at 0.
			if (size > 0 && downloaded > size) {
				_fileUtils.recursiveDelete(temp, null);
				downloaded = 0;
			}
			updateProgress(new Progress(size, downloaded, 0, 0));

			// A size of 0 or less is unknown, so the fetch always runs, continuing from the
			// current length.
			if (size <= 0 || downloaded < size) {
				downloaded = fetch(folio, temp, downloaded, size);
			}
			// The short temp file is kept, since cleanUp deletes it only on cancel. If a 1000-byte
			// part stops at 600, the next run asks from offset 600.
			if (size > 0 && downloaded < size) {
				throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE,
						"Connection ended after " + downloaded + " of " + size + " bytes of " + _part);
			}
			checkForInterruption();

			verify(temp, size);
			updateProgress(new Progress(size, downloaded, downloaded, 0));
			checkForInterruption();

			extract(temp, _part.getRoot());
			updateProgress(new Progress(size, downloaded, downloaded, downloaded));
			_fileUtils.recursiveDelete(temp, null);

			// The version is set before the installed flag; both are stored by the persist below.
			_part.setInstalledVersion(_key, _part.getCurrentServerVersion());
			_part.setInstalled(_key, true);
			_part.persist();
		}
	}

	/** Appends the part from byte offset to the temp file; returns the temp file's length. */
	private long fetch(Folio folio, File temp, long offset, long size) throws Throwable {
		InputStream in;
		try {
			in = _distributionService.openPart(folio, _part, offset);
		} catch (IOException e) {
			throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Unable to fetch " + _part, e);
		}
		OutputStream out = null;
		long downloaded = offset;
		try {
			// Appends only when continuing; at offset 0 any old content is truncated.
			out = _streamFactory.createFileOutputStream(temp, offset > 0);
			byte[] buffer = new byte[BUFFER_SIZE];
			while (true) {
				int read;
				try {
					read = in.read(buffer);
				} catch (IOException e) {
					throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Lost connection while fetching " + _part, e);
				}
				if (read < 0) {
					break;
				}
				out.write(buffer, 0, read);
				downloaded += read;
				updateProgress(new Progress(size, downloaded, 0, 0));
				// Checked between chunks; bytes already written stay in the temp file for the next
				// attempt.
				checkForInterruption();
			}
		} catch (IOException e) {
			throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Unable to write " + temp, e);
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
		return downloaded;
	}

	/** A file of the wrong size or md5 is deleted, so the next attempt fetches it again. */
	private void verify(File temp, long size) throws Throwable {
		String md5 = _part.getMd5();
		// An unknown size skips the length check, and a missing or empty md5 skips the hash.
		boolean valid = size <= 0 || temp.length() == size;
		if (valid && md5 != null && md5.length() > 0) {
			MessageDigest digest = _streamFactory.getMD5Digest();
			InputStream in = _streamFactory.createFileInputStream(temp, BUFFER_SIZE);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				while ((read = in.read(buffer)) >= 0) {
					digest.update(buffer, 0, read);
				}
			} finally {
				closeQuietly(in);
			}
			// %032x keeps leading zeros, so a digest that starts with a zero byte still gives 32
			// hex digits. Case is ignored.
			valid = md5.equalsIgnoreCase(String.format("%032x", new BigInteger(1, digest.digest())));
		}
		if (!valid) {
			_fileUtils.recursiveDelete(temp, null);
			throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5, "Size or md5 of " + _part + " does not match the manifest");
		}
	}

	private void extract(File zip, File root) throws Throwable {
		if (root == null || _fileUtils.ensureDirExists(root) == null) {
			throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "No storage for " + _part);
		}
		// The trailing separator keeps a sibling such as "root2" from passing the prefix test
		// against "root".
		String rootPath = root.getCanonicalPath() + File.separator;
		ZipInputStream in = _streamFactory.createZipInputStream(_streamFactory.createFileInputStream(zip, BUFFER_SIZE));
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(root, entry.getName());
				// Entries that resolve outside the root, such as "../x", are rejected before
				// anything is written.
				if (!target.getCanonicalPath().startsWith(rootPath)) {
					throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Entry outside the part: " + entry.getName());
				}
				if (entry.isDirectory()) {
					_fileUtils.ensureDirExists(target);
					continue;
				}
				_fileUtils.ensureDirExists(target.getParentFile());
				OutputStream out = _streamFactory.createFileOutputStream(target, false);
				try {
					int read;
					// ZipInputStream returns -1 at the end of the current entry, not of the
					// archive.
					while ((read = in.read(buffer)) >= 0) {
						out.write(buffer, 0, read);
					}
				} finally {
					closeQuietly(out);
				}
				// If interrupted here, the entries written so far stay in the root.
				checkForInterruption();
			}
		} catch (IOException e) {
			throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Unable to extract " + _part, e);
		} finally {
			closeQuietly(in);
		}
	}

	/** A cancelled download drops its partial file; a failed or suspended one keeps it to continue later. */
	@Override
	protected void cleanUp() {
		if (isCancelled() && _temp != null && !_temp.delete() && _temp.exists()) {
			DpsLog.w(DpsLogCategory.DOWNLOAD, "Unable to remove the temp file of %s", _part);
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
				// nothing left to do with it
			}
		}
	}

	/**
	 * Bytes of one part: downloaded, validated (md5 checked) and extracted out of its download size.
	 */
	public static class Progress extends DownloadProgress {
		Progress(long totalBytes, long downloaded, long validated, long extracted) {
			super(totalBytes);
			// override takes extracted before validated, the reverse of this constructor's order.
			override(this, null, downloaded, extracted, validated);
		}
	}
}
