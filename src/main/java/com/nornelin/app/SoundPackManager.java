/*
 * Fixed catalogue of the selectable switch sound packs, filled once in a static block and returned
 * as the same list to every caller. Each item's id doubles as the folder name under SoundPacks/
 * that AudioEngine.loadPack reads. The first entry's id matches the engine's default pack.
 */
package com.nornelin.app;

import java.util.ArrayList;
import java.util.List;

public class SoundPackManager {
    /**
     * Immutable description of one pack. Only id is used for loading; the other fields are display
     * text for the pack cards.
     */
    public static class SwitchItem {
        public final String id;
        public final String name;
        public final String category; // Tactile, Clicky, Linear, Vintage, Novelty
        public final String force; // e.g. "67g"
        public final String description;

        public SwitchItem(String id, String name, String category, String force, String description) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.force = force;
            this.description = description;
        }
    }

    private static final List<SwitchItem> ALL_SWITCHES = new ArrayList<>();

    static {
        ALL_SWITCHES.add(new SwitchItem("holy-panda", "Holy Panda", "Tactile", "67g", "Deep satisfying 'thock' with prominent tactile bump"));
        ALL_SWITCHES.add(new SwitchItem("mx-blue", "Cherry MX Blue", "Clicky", "50g", "High-pitched crisp mechanical auditory click"));
        ALL_SWITCHES.add(new SwitchItem("mx-brown", "Cherry MX Brown", "Tactile", "45g", "Gentle tactile feedback with balanced acoustic signature"));
        ALL_SWITCHES.add(new SwitchItem("nk-cream", "NovelKeys Cream", "Linear", "55g", "Silky smooth self-lubricating POM linear clack"));
        ALL_SWITCHES.add(new SwitchItem("ibm-model-m-true", "IBM Model M", "Vintage", "70g", "Legendary buckling spring tactile reverberation"));
        ALL_SWITCHES.add(new SwitchItem("typewriter", "Classic Typewriter", "Novelty", "80g", "Vintage mechanical typewriter impact & metal ring"));
    }

    /**
     * Returns the shared list itself, so a caller that adds or removes items changes the catalogue
     * for every other caller.
     */
    public static List<SwitchItem> getAllSwitches() {
        return ALL_SWITCHES;
    }
}
