/*
 * Edits a list of directory path strings in a Cloth Config screen. Each row shows a path with
 * buttons to open it in the system file browser or to remove it, and a top button adds a path
 * chosen in a native folder dialog. render rebuilds the row buttons from the current list on every
 * call, and the press and release handlers forward events to the buttons left by the latest
 * render. An add runs the dialog on a background thread and hands the result back through execute.
 * Every add or remove changes the list given to the constructor and then runs the save callback.
 */
package com.example.archive.fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_6379;

/**
 * Multi-directory picker that supports adding, viewing, and removing backup directories.
 */
public class MultiDirectoryPickerEntry extends AbstractConfigListEntry<List<String>> {
    /**
     * Width of the Select File and Remove buttons. The Open Folder button is drawn only 85 wide
     * inside a slot of this width, which leaves a gap before Remove.
     */
    private static final int BUTTON_WIDTH = 90;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Vertical step per row: the first row holds the Select File button and each directory takes
     * one more row, which getItemHeight mirrors.
     */
    private static final int ROW_HEIGHT = 25;
    private static final int GAP = 5;
    
    private final class_2561 labelText;
    /**
     * The constructor keeps the caller's list itself rather than a copy, so additions and removals
     * made here are seen by whoever passed it in, before saveRunnable runs.
     */
    private final List<String> directories;
    private final Runnable saveRunnable;
    
    /**
     * Created lazily on the first render, so it is null until then, and the click handlers check
     * for that.
     */
    private class_4185 selectFileButton;
    /**
     * Rebuilt by every render call, one button per directory in list order. Clicks are matched
     * against whatever the latest render left here.
     */
    private List<class_4185> openButtons = new ArrayList<>();
    private List<class_4185> removeButtons = new ArrayList<>();

    /**
     * Create a multi-directory picker.
     *
     * @param labelText     The label text
     * @param tooltipText   The tooltip text
     * @param directories   The list of directory paths
     * @param saveCallback  The save callback
     */
    public MultiDirectoryPickerEntry(
            class_2561 labelText,
            class_2561 tooltipText,
            List<String> directories,
            Runnable saveCallback) {
        super(labelText, true);
        this.labelText = labelText;
        // A null list is replaced by a fresh empty one that no caller holds, so additions then
        // reach the outside only through getValue.
        this.directories = directories != null ? directories : new ArrayList<>();
        this.saveRunnable = saveCallback;
    }

    @Override
    public List<String> getValue() {
        // Returns a copy, so callers cannot change the entry's list through the result.
        return new ArrayList<>(directories);
    }

    public Optional<class_2561> getError() {
        return Optional.empty();
    }

    public void save() {
        // The constructor does not replace a null saveCallback, so with none given this throws
        // NullPointerException on the first add or remove.
        saveRunnable.run();
    }

    public class_2561 getFieldName() {
        return labelText;
    }

    public List<? extends class_364> method_25396() {
        // Select File comes first, then all Open buttons, then all Remove buttons, which is the
        // same order the click handlers test them in.
        List<class_364> children = new ArrayList<>();
        if (selectFileButton != null) {
            children.add(selectFileButton);
        }
        children.addAll(openButtons);
        children.addAll(removeButtons);
        return children;
    }

    public List<? extends class_6379> narratables() {
        return Collections.emptyList();
    }

    public Iterator<String> getSearchTags() {
        return Collections.<String>emptyList().iterator();
    }

    /**
     * Render the entry.
     */
    public void render(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                       int mouseX, int mouseY, boolean isMouseOver, float tickDelta) {
        // Initialize select file button if needed
        if (selectFileButton == null) {
            // Built only once. Its position is reset below on every call, because the entry can be
            // drawn at a different x and y each time.
            selectFileButton = class_4185.method_46430(
                    class_2561.method_43470("Select File"),
                    btn -> openFolderPicker()
            ).method_46434(x + entryWidth - BUTTON_WIDTH - GAP, y, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431();
        }
        
        // Render select file button
        selectFileButton.method_46421(x + entryWidth - BUTTON_WIDTH - GAP);
        selectFileButton.method_46419(y);
        selectFileButton.method_25394(context, mouseX, mouseY, tickDelta);
        
        // Render directory list below
        int currentY = y + ROW_HEIGHT;
        // The previous buttons are dropped on each call. The new ones capture the current index
        // and path, so after a removal the next render rebuilds the later rows with their shifted
        // indices.
        openButtons.clear();
        removeButtons.clear();
        
        for (int i = 0; i < directories.size(); i++) {
            final String dir = directories.get(i);
            // Copied into an effectively final local so the Remove lambda captures this row's
            // index.
            int dirIndex = i;
            
            // Render directory text
            context.method_51439(class_310.method_1551().field_1772, class_2561.method_43470(dir), 
                    x + GAP, currentY + GAP, 0xFFFFFF, false);
            
            // Open button
            int buttonX1 = x + entryWidth - (BUTTON_WIDTH * 2) - GAP - GAP;
            // With x = 0 and entryWidth = 300, Remove starts at 300 - 90 - 5 = 205, lined up with
            // Select File. Open Folder starts at 300 - 180 - 10 = 110, so its 85 width ends at 195
            // and leaves 10 pixels before Remove.
            int buttonX2 = x + entryWidth - BUTTON_WIDTH - GAP;
            
            class_4185 openBtn = class_4185.method_46430(
                    class_2561.method_43470("Open Folder"),
                    btn -> openFolder(dir)
            ).method_46434(buttonX1, currentY, 85, BUTTON_HEIGHT).method_46431();
            
            class_4185 removeBtn = class_4185.method_46430(
                    class_2561.method_43470("Remove"),
                    btn -> removeDirectory(dirIndex)
            ).method_46434(buttonX2, currentY, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431();
            
            openButtons.add(openBtn);
            removeButtons.add(removeBtn);
            
            openBtn.method_25394(context, mouseX, mouseY, tickDelta);
            removeBtn.method_25394(context, mouseX, mouseY, tickDelta);
            
            currentY += ROW_HEIGHT;
        }
    }

    @Override
    public boolean method_25402(double x, double y, int button) {
        System.out.println("[Archive] mouseClicked called: x=" + x + " y=" + y + " button=" + button);
        if (selectFileButton != null) {
            System.out.println("[Archive] selectFileButton pos: " + selectFileButton.method_46426() + "," + selectFileButton.method_46427() + 
                             " size: " + selectFileButton.method_25368() + "x" + selectFileButton.method_25364());
            // Each button checks the press against its own bounds. The first button that accepts
            // it ends the search, and the base class sees the event only if no button accepts it.
            if (selectFileButton.method_25402(x, y, button)) {
                System.out.println("[Archive] selectFileButton clicked!");
                return true;
            }
        }
        for (class_4185 btn : openButtons) {
            if (btn.method_25402(x, y, button)) return true;
        }
        for (class_4185 btn : removeButtons) {
            if (btn.method_25402(x, y, button)) return true;
        }
        return super.method_25402(x, y, button);
    }

    @Override
    public boolean method_25406(double x, double y, int button) {
        // Releases go to the buttons in the same order as presses in method_25402, with the same
        // fallback to the base class.
        if (selectFileButton != null && selectFileButton.method_25406(x, y, button)) {
            return true;
        }
        for (class_4185 btn : openButtons) {
            if (btn.method_25406(x, y, button)) return true;
        }
        for (class_4185 btn : removeButtons) {
            if (btn.method_25406(x, y, button)) return true;
        }
        return super.method_25406(x, y, button);
    }

    /**
     * Open a native folder picker dialog.
     */
    private void openFolderPicker() {
        System.out.println("[Archive] Select File button clicked!");
        // The dialog process blocks until the user picks a folder or cancels, so it runs on its
        // own named thread. The lowercased os.name chooses the Windows branch, the macOS branch,
        // or otherwise the Linux branch.
        new Thread(() -> {
            try {
                String osName = System.getProperty("os.name").toLowerCase();
                
                if (osName.contains("win")) {
                    openFolderPickerWindows();
                } else if (osName.contains("mac")) {
                    openFolderPickerMac();
                } else {
                    openFolderPickerLinux();
                }
                
            } catch (Exception e) {
                System.out.println("[Archive] Error opening folder picker:");
                e.printStackTrace();
            }
        }, "archive-folder-picker").start();
    }

    private void openFolderPickerWindows() throws Exception {
        // The script prints the chosen folder's path, and prints nothing when the dialog is
        // cancelled.
        String vbScript = 
            "Set objShell = CreateObject(\"Shell.Application\")\n" +
            "Set objFolder = objShell.BrowseForFolder(0, \"Select a folder for backups:\", 0, 0)\n" +
            "If Not objFolder Is Nothing Then\n" +
            "  WScript.Echo objFolder.Self.Path\n" +
            "End If";
        
        // cscript is given this file's path. deleteOnExit removes the file only when the JVM
        // exits, not at the end of this call.
        File tempFile = File.createTempFile("browse", ".vbs");
        tempFile.deleteOnExit();
        
        try (FileWriter writer = new FileWriter(tempFile)) {
            writer.write(vbScript);
        }
        
        ProcessBuilder pb = new ProcessBuilder(
            "cscript.exe",
            "//NoLogo",
            tempFile.getAbsolutePath()
        );
        
        // Errors are merged into stdout, so the loop below accepts only lines that look like
        // paths: a drive form such as C:\Games, or a line containing a slash.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        String selectedPath = null;
        
        // Reading stops at the first match, so one dialog adds at most one folder.
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty() && (line.contains(":\\") || line.contains("/"))) {
                selectedPath = line;
                break;
            }
        }
        
        // The exit code is only logged. A found path is used whether or not the code is zero.
        int exitCode = process.waitFor();
        System.out.println("[Archive] VBScript exit code: " + exitCode);
        
        if (selectedPath != null && !selectedPath.isEmpty()) {
            System.out.println("[Archive] Selected path: " + selectedPath);
            final String finalPath = selectedPath;
            
            // The add and save are handed to execute on the class_310 instance instead of running
            // on this picker thread. A path already in the list is skipped, and no save happens.
            class_310.method_1551().execute(() -> {
                if (!directories.contains(finalPath)) {
                    directories.add(finalPath);
                    save();
                    System.out.println("[Archive] Added path and saved");
                }
            });
        }
    }

    private void openFolderPickerMac() throws Exception {
        // choose folder returns an alias, and POSIX path of turns it into a slash-separated path,
        // which osascript prints as the script's result.
        ProcessBuilder pb = new ProcessBuilder(
            "osascript",
            "-e",
            "tell application \"System Events\"\n" +
            "  set folder_path to choose folder\n" +
            "  POSIX path of folder_path\n" +
            "end tell"
        );
        
        // A cancel prints its error on stderr; merged, it would be taken as the path.
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = pb.start();
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        String selectedPath = null;
        
        // Unlike the Windows branch, any non-empty first line is accepted, because stderr is
        // discarded rather than merged.
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty()) {
                selectedPath = line;
                break;
            }
        }
        
        int exitCode = process.waitFor();
        System.out.println("[Archive] AppleScript exit code: " + exitCode);
        
        if (selectedPath != null && !selectedPath.isEmpty()) {
            System.out.println("[Archive] Selected path: " + selectedPath);
            final String finalPath = selectedPath;
            
            // Duplicates are found by exact string equality, so a path that differs only by a
            // trailing slash is added again.
            class_310.method_1551().execute(() -> {
                if (!directories.contains(finalPath)) {
                    directories.add(finalPath);
                    save();
                    System.out.println("[Archive] Added path and saved");
                }
            });
        }
    }

    private void openFolderPickerLinux() throws Exception {
        ProcessBuilder pb;
        Process process;
        
        // start() throws when zenity is not installed, so kdialog is tried next.
        try {
            // zenity prints the chosen directory on stdout and prints nothing on cancel.
            pb = new ProcessBuilder("zenity", "--file-selection", "--directory", "--title=Select backup folder");
            // GTK warnings go to stderr; merged, the first of them would be taken as the path.
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            process = pb.start();
        } catch (Exception e) {
            // kdialog opens at /home. If kdialog is missing too, start throws and openFolderPicker
            // logs the error.
            pb = new ProcessBuilder("kdialog", "--getexistingdirectory", "/home");
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            process = pb.start();
        }
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        String selectedPath = null;
        
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty()) {
                selectedPath = line;
                break;
            }
        }
        
        int exitCode = process.waitFor();
        System.out.println("[Archive] Dialog exit code: " + exitCode);
        
        if (selectedPath != null && !selectedPath.isEmpty()) {
            System.out.println("[Archive] Selected path: " + selectedPath);
            final String finalPath = selectedPath;
            
            class_310.method_1551().execute(() -> {
                if (!directories.contains(finalPath)) {
                    directories.add(finalPath);
                    save();
                    System.out.println("[Archive] Added path and saved");
                }
            });
        }
    }

    /**
     * Open a folder in the file explorer.
     */
    private void openFolder(String path) {
        // Runs on its own thread so the click returns at once. The path is passed as a separate
        // argument rather than through a shell, so spaces in it need no quoting.
        new Thread(() -> {
            try {
                if (System.getProperty("os.name").toLowerCase().contains("win")) {
                    // Launch explorer directly so the path is never parsed by cmd
                    Runtime.getRuntime().exec(new String[]{"explorer", path});
                } else if (System.getProperty("os.name").toLowerCase().contains("mac")) {
                    Runtime.getRuntime().exec(new String[]{"open", path});
                } else {
                    Runtime.getRuntime().exec(new String[]{"xdg-open", path});
                }
            } catch (Exception e) {
                // A failed launch, such as a missing xdg-open, is only printed.
                e.printStackTrace();
            }
        }, "archive-open-folder").start();
    }

    /**
     * Remove a directory from the list.
     */
    private void removeDirectory(int index) {
        // The index was captured by the render that built the button. This bounds check stops a
        // stale index from throwing if the list has shrunk since then.
        if (index >= 0 && index < directories.size()) {
            directories.remove(index);
            save();
        }
    }

    public int getItemHeight() {
        // One row for the Select File button plus one per directory, so three directories give 25
        // + 3 * 25 = 100.
        return ROW_HEIGHT + (directories.size() * ROW_HEIGHT);
    }

    public Optional<List<String>> getDefaultValue() {
        // A fresh empty list is returned on each call.
        return Optional.of(new ArrayList<>());
    }
}
