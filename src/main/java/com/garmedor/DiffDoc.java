/*
 * Holds one comparison's inputs keyed by role, an optional merged target, and its results: line
 * deltas for texts or entries for folders. compareTexts splits each text into lines, can strip
 * white space, and runs RangeDifferencer two-way or three-way, replacing the deltas;
 * compareFolders walks both trees into entries, in name order within each folder. save and load
 * carry the name, last use, open flag and inputs through an IMemento. They do not carry deltas or
 * entries, so a loaded comparison has none until it is compared again.
 */
package com.garmedor;

import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.script.Role;
import com.deltopia.io.FileType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.compare.rangedifferencer.IRangeComparator;
import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ui.IMemento;

/**
 * A comparison: its inputs by role, and for files the differences of their lines (2-way ONE/TWO,
 * 3-way with REF as ancestor), for folders the entries of both trees.
 */
public class DiffDoc implements IDiffDoc {
	/** A difference: a range of lines in each role. */
	public static class Delta {
		/**
		 * One slot per role, indexed by ordinal, so both arrays are sized by Role.count().
		 */
		private final int[] start = new int[Role.count()];
		private final int[] count = new int[Role.count()];
		/** 3-way: the kind of RangeDifference (LEFT: ONE only, RIGHT: TWO only, CONFLICT, ANCESTOR) */
		public final int kind;

		Delta(RangeDifference d, boolean threeWay) {
			kind = threeWay ? d.kind() : RangeDifference.CHANGE;
			set(Role.REF, d.ancestorStart(), threeWay ? d.ancestorLength() : 0);
			set(Role.ONE, d.leftStart(), d.leftLength());
			set(Role.TWO, d.rightStart(), d.rightLength());
		}

		private void set(Role role, int s, int c) {
			start[role.ordinal()] = s;
			count[role.ordinal()] = c;
		}

		public int start(Role role) {
			return start[role.ordinal()];
		}

		public int count(Role role) {
			return count[role.ordinal()];
		}

		public boolean isConflict() {
			// Always false for 2-way deltas, because their kind is forced to CHANGE.
			return kind == RangeDifference.CONFLICT;
		}
	}

	public enum Status {
		SAME, DIFFERENT, ONLY_ONE, ONLY_TWO
	}

	/** An entry of a folder comparison: its path relative to both folders. */
	public static class Entry {
		public final String path;
		public final boolean folder;
		public final Status status;

		Entry(String path, boolean folder, Status status) {
			this.path = path;
			this.folder = folder;
			this.status = status;
		}

		/**
		 * Resolves the relative path against the root's path, so root /a and path x/y.txt give
		 * /a/x/y.txt.
		 */
		public File file(UriInfo root) {
			return new File(root.path, path);
		}
	}

	/** Lines compared by equal text. */
	public static class Lines implements IRangeComparator {
		public final String[] lines;

		public Lines(String[] lines) {
			this.lines = lines;
		}

		@Override
		public int getRangeCount() {
			return lines.length;
		}

		@Override
		public boolean rangesEqual(int i, IRangeComparator other, int j) {
			// Lines match only on equal text; when white space is ignored they were stripped
			// beforehand, so "a b" and "ab" match. other must also be Lines.
			return lines[i].equals(((Lines)other).lines[j]);
		}

		@Override
		public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other) {
			// Returning false makes RangeDifferencer always run its full comparison, however long
			// the inputs are.
			return false;
		}
	}

	/** @return the lines of text, without white space when ignoreWhiteSpace */
	private static Lines lines(String text, boolean ignoreWhiteSpace) {
		String[] lines = splitLines(text);
		// Removes all white space inside each line, not only at its ends, so changes of
		// indentation and spacing do not count as differences.
		if (ignoreWhiteSpace) for (int i = 0; i < lines.length; i++)
			lines[i] = lines[i].replaceAll("\\s+", "");
		return new Lines(lines);
	}

	public static String[] splitLines(String text) {
		// The limit -1 keeps trailing empty strings, so "a\n" gives ["a", ""] and an empty text
		// gives one empty line; \r\n is tried first, so it counts as a single break.
		return text.split("\r\n|\r|\n", -1);
	}

	/** @return the text of a file or URL, read as UTF-8, else as ISO-8859-1 */
	public static String read(UriInfo info) throws IOException {
		// Remote inputs are fetched with a GET through RemoteUtil and skip the charset fallback
		// below.
		if (info.isRemote()) return RemoteUtil.request(info.path, "GET", null);
		byte[] bytes = Files.readAllBytes(new File(info.path).toPath());
		try {
			// A fresh decoder reports malformed bytes by throwing instead of replacing them, and
			// that exception is what triggers the fallback.
			return StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException ex) {
			// ISO-8859-1 maps every byte to a char, so this decoding cannot fail.
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
	}

	private String name;
	private final Map<Role, UriInfo> uris = new EnumMap<>(Role.class);
	private UriInfo merged;
	/**
	 * Creation time in milliseconds unless load replaces it; DocBoss orders its history by this
	 * value.
	 */
	public long lastUse = System.currentTimeMillis();
	/**
	 * Saved as "open"; DocBoss.getAll can filter on it, and importFrom clears it for docs read
	 * from any file but the workspace history.
	 */
	public boolean hasOpenView;
	/** this comparison's own white space setting; null follows the preference */
	public Boolean ignoreWhiteSpace;
	/**
	 * Replaced as a whole by compareTexts and never saved.
	 */
	public final List<Delta> deltas = new ArrayList<>();
	/**
	 * Filled by compareFolders and never saved.
	 */
	public final List<Entry> entries = new ArrayList<>();

	public DiffDoc(String name, Map<Role, UriInfo> uris, UriInfo merged) {
		this.name = name;
		this.uris.putAll(uris);
		this.merged = merged;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public FileType fileType() {
		UriInfo one = uri(Role.ONE);
		// A comparison without a ONE input counts as a file comparison.
		return one == null ? FileType.FILE : one.fileType;
	}

	@Override
	public UriInfo uri(Role role) {
		return uris.get(role);
	}

	public Map<Role, UriInfo> uris() {
		return uris;
	}

	public void setUri(Role role, UriInfo info) {
		uris.put(role, info);
	}

	@Override
	public UriInfo merged() {
		return merged;
	}

	public void setMerged(UriInfo merged) {
		this.merged = merged;
	}

	public boolean isThreeWay() {
		// Decided by the presence of a REF input; compareTexts instead checks its own texts map.
		return uris.containsKey(Role.REF);
	}

	public boolean ignoreWhiteSpace() {
		// The boxed field overrides the preference only when it is set; otherwise the store's
		// value is used, with its default coming from PrefKey.
		return ignoreWhiteSpace != null ? ignoreWhiteSpace
				: PrefUtil.getPrefStore().getBoolean(PrefKey.C_IGNORE_WHITE_SPACE.name());
	}

	/** @return true when other has the same input paths */
	public boolean sameInputs(Map<Role, UriInfo> other) {
		// Equal sizes, plus every role of other being present here with an equal path, means the
		// inputs match; titles and file types are not compared. For example {ONE:a, TWO:b} against
		// {ONE:b, TWO:a} gives false.
		if (other.size() != uris.size()) return false;
		for (Map.Entry<Role, UriInfo> e : other.entrySet())
			if (uri(e.getKey()) == null || !uri(e.getKey()).path.equals(e.getValue().path)) return false;
		return true;
	}

	/** Computes the differences of the texts by role (REF present: 3-way). */
	public void compareTexts(Map<Role, String> texts) {
		// Read once, so every text is normalised the same way.
		boolean ws = ignoreWhiteSpace();
		// The ONE and TWO texts must both be present; a missing one fails in splitLines.
		Lines one = lines(texts.get(Role.ONE), ws), two = lines(texts.get(Role.TWO), ws);
		boolean threeWay = texts.containsKey(Role.REF);
		// With REF present, the ancestor is passed first, ahead of left (ONE) and right (TWO).
		RangeDifference[] found = threeWay
				? RangeDifferencer.findDifferences(lines(texts.get(Role.REF), ws), one, two)
				: RangeDifferencer.findDifferences(one, two);
		// Cleared only after the differencing succeeds, so an earlier failure leaves the previous
		// deltas in place.
		deltas.clear();
		for (RangeDifference d : found)
			deltas.add(new Delta(d, threeWay));
	}

	public int conflictCount() {
		// Counts the deltas of kind CONFLICT; a 2-way comparison always gives 0.
		return (int)deltas.stream().filter(Delta::isConflict).count();
	}

	/** Walks both folders into entries; stops when the monitor is canceled. */
	public void compareFolders(IProgressMonitor monitor) throws IOException {
		// The entries are cleared first, so a walk that is canceled or throws leaves only the
		// entries found so far.
		entries.clear();
		walk(new File(uri(Role.ONE).path), new File(uri(Role.TWO).path), "", monitor);
	}

	private void walk(File one, File two, String prefix, IProgressMonitor monitor) throws IOException {
		// The sorted union of both listings, so each name is visited once, in name order.
		TreeSet<String> names = new TreeSet<>();
		for (File dir : new File[] { one, two }) {
			String[] list = dir.list();
			// list() returns null for a missing or unreadable folder, and that ends the whole
			// walk.
			if (list == null) throw new IOException("Cannot read folder " + dir);
			names.addAll(List.of(list));
		}
		for (String n : names) {
			// Checked before each name, so cancellation takes effect between entries, even deep in
			// the recursion.
			if (monitor.isCanceled()) throw new OperationCanceledException();
			File a = new File(one, n), b = new File(two, n);
			String path = prefix + n;
			// Only folders present on both sides are walked into. A folder on one side only gives
			// a single ONLY_ONE or ONLY_TWO entry with folder set, and a folder facing a file is
			// DIFFERENT. Two files compare by content through Files.mismatch, where -1 means
			// identical; for example, equal bytes in a/x.txt on both sides give SAME at path
			// a/x.txt.
			if (a.isDirectory() && b.isDirectory())
				walk(a, b, path + "/", monitor);
			else if (!b.exists())
				entries.add(new Entry(path, a.isDirectory(), Status.ONLY_ONE));
			else if (!a.exists())
				entries.add(new Entry(path, b.isDirectory(), Status.ONLY_TWO));
			else
				entries.add(new Entry(path, false, a.isDirectory() == b.isDirectory()
						&& Files.mismatch(a.toPath(), b.toPath()) == -1 ? Status.SAME : Status.DIFFERENT));
		}
	}

	public void save(IMemento m) {
		// These keys must match those that load reads: name, lastUse, open, merged, and one uri
		// child per role.
		m.putString("name", name);
		m.putString("lastUse", Long.toString(lastUse));
		m.putBoolean("open", hasOpenView);
		// Only the merged path is kept; load restores it as a FILE.
		if (merged != null) m.putString("merged", merged.path);
		uris.forEach((role, info) -> {
			IMemento r = m.createChild("uri", role.name());
			r.putString("path", info.path);
			r.putString("type", info.fileType.name());
			// A null title is left out, so load reads it back as null.
			if (info.title != null) r.putString("title", info.title);
		});
	}

	public static DiffDoc load(IMemento m) {
		Map<Role, UriInfo> uris = new EnumMap<>(Role.class);
		for (IMemento r : m.getChildren("uri")) {
			// The role comes from the child's id and the type from the enum name; an unknown name
			// throws IllegalArgumentException.
			UriInfo info = new UriInfo(r.getString("path"), FileType.valueOf(r.getString("type")));
			info.title = r.getString("title");
			uris.put(Role.valueOf(r.getID()), info);
		}
		String merged = m.getString("merged");
		DiffDoc doc = new DiffDoc(m.getString("name"), uris, merged == null ? null : new UriInfo(merged, FileType.FILE));
		// A missing lastUse makes parseLong throw NumberFormatException, so the memento must have
		// been written by save.
		doc.lastUse = Long.parseLong(m.getString("lastUse"));
		// A missing open flag comes back from getBoolean as null and reads as false.
		doc.hasOpenView = Boolean.TRUE.equals(m.getBoolean("open"));
		return doc;
	}
}
