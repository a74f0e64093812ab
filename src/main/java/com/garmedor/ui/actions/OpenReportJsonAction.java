/*
 * Reads a JSON report picked in a file dialog and opens a comparison view of the inputs it names.
 * The report's inputs object maps role names to objects with path and title, and an optional
 * merged string names the merged file. Any read or shape error ends in one error dialog.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.deltopia.io.FileType;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Open JSON Report: the comparison a JSON report describes opens again. */
public class OpenReportJsonAction extends BaseAction {
	public OpenReportJsonAction(ResourceBundle bundle, IWorkbenchWindow window) {
		super(bundle, "OpenReportJsonAction.", "openReportJson", window, AS_PUSH_BUTTON);
	}

	@Override
	public void run() {
		FileDialog dialog = new FileDialog(shell(), SWT.OPEN);
		// The second filter lets files without the .json extension be chosen too.
		dialog.setFilterExtensions(new String[] { "*.json", "*" });
		String path = dialog.open();
		if (path != null) run(new File(path));
	}

	/** Opens the comparison of a report file; tells the user when the file is no report. */
	public void run(File file) {
		Map<Role, UriInfo> uris = new EnumMap<>(Role.class);
		UriInfo merged = null;
		try (Reader reader = Files.newBufferedReader(file.toPath())) {
			JsonObject report = JsonParser.parseReader(reader).getAsJsonObject();
			// Each key must be a Role name such as ONE or TWO; an unknown key makes valueOf throw,
			// which counts as not a report.
			for (Map.Entry<String, JsonElement> e : report.getAsJsonObject("inputs").entrySet()) {
				JsonObject input = e.getValue().getAsJsonObject();
				UriInfo info = new UriInfo(input.get("path").getAsString());
				info.title = input.get("title").getAsString();
				uris.put(Role.valueOf(e.getKey()), info);
			}
			// merged is given FileType.FILE explicitly, while the inputs use the one-argument
			// constructor.
			if (report.has("merged")) merged = new UriInfo(report.get("merged").getAsString(), FileType.FILE);
			// A report needs both left and right inputs; this exception only routes to the shared
			// error below.
			if (!uris.containsKey(Role.ONE) || !uris.containsKey(Role.TWO)) throw new IllegalStateException();
		} catch (IOException | RuntimeException ex) {
			showError("Not a comparison report: " + file);
			return;
		}
		App.instance().viewBoss().createDocView(uris, window(), null, false, merged, false, true);
	}
}
