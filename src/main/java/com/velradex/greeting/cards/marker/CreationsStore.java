package com.velradex.greeting.cards.marker;

import com.velradex.greeting.cards.marker.media.Media;

import java.util.ArrayList;

/**
 * Keeps the creations grid's lists for the life of the process, so the screen can restore them
 * when it is recreated.
 */
public class CreationsStore {

    private static CreationsStore instance;

    private ArrayList<Media> creations;
    private ArrayList<Media> selectedMedia;

    /**
     * Creates the store once; later calls keep what it holds.
     */
    public static synchronized void init() {
        if (instance == null) {
            instance = new CreationsStore();
        }
    }

    public static CreationsStore getInstance() {
        return instance;
    }

    public ArrayList<Media> getCreations() {
        return creations;
    }

    public void setCreations(ArrayList<Media> creations) {
        this.creations = new ArrayList<>(creations);
    }

    public ArrayList<Media> getSelectedMedia() {
        return selectedMedia;
    }

    public void setSelectedMedia(ArrayList<Media> selectedMedia) {
        this.selectedMedia = new ArrayList<>(selectedMedia);
    }
}
