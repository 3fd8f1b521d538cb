/*
 * Drives the clip editor through keyPressed with GLFW key codes and modifier bits. It checks that
 * S splits, that Z alone does nothing, and that Ctrl+Z undoes while Ctrl+Y or Ctrl+Shift+Z redoes.
 * The editor is built through its non-public constructor by reflection. Results are read from the
 * saved .fbedit file, and from the private edit field when that file is gone.
 */
package dev.frameback.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.frameback.replay.Clip;
import dev.frameback.replay.ClipReader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Path;

import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The clip editor's keys as the game hands them in, modifier bits included; the editor has no undo button. */
class EditorScreenTest {

    @Test
    void ctrlZUndoesAndCtrlYOrCtrlShiftZRedoes(@TempDir Path dir) throws Exception {
        try (var clips = new Clips(dir)) {
            Path file = clips.write("a", 0, 6000);
            Clip clip = ClipReader.read(file);
            // The constructor takes the clip's path, the read clip and the starting edit list.
            Constructor<EditorScreen> open = EditorScreen.class.getDeclaredConstructor(Path.class, Clip.class, EditList.class);
            open.setAccessible(true);
            EditorScreen editor = open.newInstance(file, clip, new EditList(0, 6000));
            Field edit = EditorScreen.class.getDeclaredField("edit");
            edit.setAccessible(true);

            // Shift+Right steps a second; S splits at the playhead.
            key(editor, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_MOD_SHIFT);
            key(editor, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_MOD_SHIFT);
            key(editor, GLFW.GLFW_KEY_S, 0);
            // Two Shift+Right presses put the playhead at 2000 ms before S, and the split is saved
            // at once, so the file already holds two segments.
            assertEquals(2, EditList.load(file, 0, 6000).segments().size());
            // Z alone does nothing.
            key(editor, GLFW.GLFW_KEY_Z, 0);
            assertEquals(2, EditList.load(file, 0, 6000).segments().size());
            // Undo leaves a single whole segment, so the in-memory edit list is read here.
            key(editor, GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL);
            assertEquals(1, ((EditList) edit.get(editor)).segments().size());
            // Back to one whole segment, so the saved edits are gone.
            assertNull(EditList.load(file, 0, 6000));
            key(editor, GLFW.GLFW_KEY_Y, GLFW.GLFW_MOD_CONTROL);
            // Redo puts back the split at 2000 ms and saves it again.
            assertEquals(2000, EditList.load(file, 0, 6000).segments().get(0).end);
            key(editor, GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL);
            // Ctrl+Z followed by Ctrl+Shift+Z brings back the second segment as well.
            key(editor, GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SHIFT);
            assertEquals(2, EditList.load(file, 0, 6000).segments().size());
        }
    }

    private static void key(EditorScreen editor, int key, int modifiers) {
        // The scancode is 0, since only the key code and the modifier bits are checked.
        editor.keyPressed(new KeyEvent(key, 0, modifiers));
    }
}
