/*
 * Keeps a list of cheats, loaded lazily from an XML .cht file, mirrors edits onto the attached
 * Console, and writes the list back on save. On the console, codes are addressed by one flat
 * index: each cheat's codes follow those of all earlier cheats in list order. Removing or
 * redefining a cheat therefore clears the console and re-adds everything, while toggling one only
 * flips the codes at its computed offset. The list must be loaded, by getCheats or by attaching a
 * console, before addCheat, removeCheat, setCheatEnabled, updateCheat or save, since those read
 * the field directly.
 */
package com.zalvevik.gba;

import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xmlpull.v1.XmlSerializer;

/**
 * OOP wrapper around the XML-based cheat file. This reads an XML file
 * into memory, applying cheats to the attached console as changes
 * happen. The <code>CheatFile</code> itself can be kept between
 * console attachments.
 */
public final class CheatFile {
    /**
     * File named after the base name inside the cheat directory; it need not exist yet.
     */
    final File file;
    /**
     * Console the cheats are mirrored onto, or null when none is attached.
     */
    private Console console;
    /**
     * Null until getCheats first runs; its order fixes each code's index on the console.
     */
    private List cheats;
    /** The consoles these cheats are applied to. */
    public final ArrayList consoles = new ArrayList();

    public CheatFile(String baseName) {
        file = new File(StoragePaths.getCheatDir(), baseName + ".cht");
    }

    /**
     * Switching clears the old console's cheats and loads every cheat onto the new one; passing
     * the same console again does nothing, and null only detaches.
     */
    void attachConsole(Console console) {
        if (this.console != console) {
            if (this.console != null) {
                this.console.clearCheats();
            }
            this.console = console;
            if (this.console != null) {
                reapplyCheats();
            }
        }
    }

    /**
     * Reads the file on first use only; later calls return the same list, so edits made through it
     * last until save.
     */
    public List getCheats() {
        if (cheats == null) {
            cheats = readCheatFile(file);
        }
        return cheats;
    }

    /**
     * An empty list deletes the file instead of writing it.
     */
    public void save() {
        writeCheatFile(file, cheats);
    }

    /**
     * Adds a new cheat, returning the code bitmask (0 if no console
     * is attached).
     *
     * @param cheat The cheat to add.
     * @return The code mask from the console.
     */
    public int addCheat(Cheat cheat) {
        // Appended last, so its codes take the indexes after all existing codes and no rebuild is
        // needed.
        cheats.add(cheat);
        if (console == null) {
            return 0;
        } else {
            return applyCheat(cheat);
        }
    }

    /**
     * Remove the cheat at a specific index and rewire anything currently
     * attached.
     *
     * @param index The index to remove.
     */
    public void removeCheat(int index) {
        // Removing shifts the code offsets of every later cheat, so the console is rebuilt from
        // scratch.
        cheats.remove(index);
        if (console != null) {
            reapplyCheats();
        }
    }

    /**
     * Change the enabled state of a cheat, applying changes to every console
     * in consoles.
     *
     * @param index   The cheat index.
     * @param enabled The new enabled state.
     */
    public void setCheatEnabled(int index, boolean enabled) {
        // Only a real change touches consoles, and codes are flipped in place by index so their
        // order on the console stays the same.
        Cheat cheat = (Cheat) cheats.get(index);
        if (cheat.enabled != enabled) {
            cheat.enabled = enabled;
            // Only consoles in the public consoles list are toggled here.
            for (Object console : consoles) {
                enableCheatCodes((Console) console, index, cheat);
            }
        }
    }

    /**
     * Updates the cheat at an existing index.
     *
     * @param index The cheat index.
     * @param cheat The new definition.
     */
    public void updateCheat(int index, Cheat cheat) {
        // The name is copied every time since equals ignores it; a matching type and code list
        // skips rebuilding the console.
        Cheat target = (Cheat) cheats.get(index);
        target.name = cheat.name;
        if (!target.equals(cheat)) {
            target.type = cheat.type;
            target.codes = cheat.codes;
            if (console != null) {
                reapplyCheats();
            }
        }
    }

    /**
     * Flat console index of a cheat's first code, summing the code counts of earlier cheats; with
     * cheats of 2 and 3 codes, index 2 gives 5.
     */
    private int codeOffset(int cheatIndex) {
        int index = 0;
        for (int i = 0; i < cheatIndex; ++i) {
            index += ((Cheat) cheats.get(i)).codes.length;
        }
        return index;
    }

    /**
     * Adds each code with the cheat's enabled flag and ORs the masks the console returns; needs an
     * attached console.
     */
    private int applyCheat(Cheat cheat) {
        int bitmask = 0;
        for (int i = 0; i < cheat.codes.length; ++i) {
            bitmask |= console.addCheat(cheat.codes[i],
                    cheat.type, cheat.enabled);
        }
        return bitmask;
    }

    private void enableCheatCodes(Console console, int index, Cheat cheat) {
        int code = codeOffset(index);
        for (int i = 0; i < cheat.codes.length; ++i) {
            console.enableCheat(code + i, cheat.enabled);
        }
    }

    /**
     * Rebuilds the attached console's cheats in list order so code indexes again match codeOffset.
     */
    private void reapplyCheats() {
        console.clearCheats();
        List cheats = getCheats();
        for (int i = 0; i < cheats.size(); ++i) {
            applyCheat((Cheat) cheats.get(i));
        }
    }

    /**
     * Clears the console's cheats and adds every code of every cheat again, in list order.
     */
    public void applyCheats(Console console) {
        // Unlike reapplyCheats this targets the passed console and leaves the attached one alone.
        console.clearCheats();
        List cheats = getCheats();
        for (int i = 0; i < cheats.size(); ++i) {
            Cheat cheat = (Cheat) cheats.get(i);
            for (int j = 0; j < cheat.codes.length; ++j) {
                console.addCheat(cheat.codes[j], cheat.type, cheat.enabled);
            }
        }
    }

    // *** static parsing machinery ***

    private static void writeCheatFile(File file, List cheats) {
        // With no file left, the next read yields an empty list as well.
        if (cheats.size() == 0) {
            file.delete();
            return;
        }

        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            XmlSerializer serial = Xml.newSerializer();
            // An IllegalStateException from enabling indentation is ignored and writing goes on.
            try {
                serial.setFeature(
                        "http://xmlpull.org/v1/doc/features.html#indent-output", true);
            } catch (IllegalStateException ignore) {
            }
            serial.setOutput(out, "UTF-8");
            serial.startDocument(null, null);
            serial.startTag(null, "cheats");
            for (Iterator iter = cheats.iterator(); iter.hasNext();) {
                Cheat cheat = (Cheat) iter.next();
                serial.startTag(null, "cheat");
                serial.attribute(null, "type", cheat.type);
                // The name is written only when non-empty.
                if (cheat.name != null && cheat.name.length() > 0) {
                    serial.attribute(null, "name", cheat.name);
                }
                // Only disabled cheats get the attribute, matching readCheatFile, which treats
                // anything but "false" as enabled.
                if (!cheat.enabled) {
                    serial.attribute(null, "enabled", "false");
                }
                String[] codes = cheat.codes;
                for (int i = 0; i < codes.length; ++i) {
                    serial.startTag(null, "code").text(codes[i]).endTag(null, "code");
                }
                serial.endTag(null, "cheat");
            }
            serial.endTag(null, "cheats");
            serial.endDocument();
        } catch (Exception ex) {
            // Write failures are only logged; the stream is still closed in finally.
            ex.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
        }
    }

    /**
     * Failures never propagate: a missing file gives an empty list, and a parse error gives the
     * cheats gathered so far.
     */
    private static List readCheatFile(File file) {
        ArrayList cheats = new ArrayList();
        try {
            INPUT:
            {
                Document doc;
                try {
                    doc = DocumentBuilderFactory.newInstance()
                            .newDocumentBuilder().parse(file);
                } catch (FileNotFoundException fnfe) {
                    // Leaving the labelled block skips all parsing for a missing file.
                    break INPUT;
                }
                NodeList cheatNodes = doc.getDocumentElement()
                        .getElementsByTagName("cheat");
                for (int i = 0; i < cheatNodes.getLength(); ++i) {
                    Element cheatNode = (Element) cheatNodes.item(i);
                    Cheat cheat = new Cheat();
                    // Any value other than "false", including a missing attribute, enables the
                    // cheat.
                    cheat.enabled = !"false".equals(cheatNode.getAttribute("enabled"));
                    cheat.type = cheatNode.getAttribute("type");
                    // A missing name comes back as an empty string, which toString treats like no
                    // name.
                    cheat.name = cheatNode.getAttribute("name");

                    NodeList codeNodes = cheatNode.getElementsByTagName("code");
                    cheat.codes = new String[codeNodes.getLength()];
                    for (int j = 0; j < cheat.codes.length; ++j) {
                        Node code = codeNodes.item(j);
                        cheat.codes[j] = ((Text) code.getFirstChild()).getData();
                    }
                    // Cheats without codes are dropped, since toString reads codes[0].
                    if (cheat.codes.length > 0) {
                        cheats.add(cheat);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cheats;
    }
}
