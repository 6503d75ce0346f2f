/*
 * Immutable set of optional text tags for one audio file, built with the nested Builder. Each
 * setter stores one value and returns the builder for chaining, and build copies all six values
 * into a new instance. Tags never set stay null.
 */
package com.mivorio.dev396765.app378077;

/**
 * Tags of an audio file. Any field is null when the file has no such tag.
 */
final class TrackMetadata {
    /**
     * Built from an untouched Builder, so every field is null; since it is immutable, one instance
     * can be handed to every caller.
     */
    private static final TrackMetadata EMPTY = new Builder().build();

    final String title;
    final String artist;
    final String album;
    final String year;
    final String duration;
    final String genre;

    private TrackMetadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /** The shared instance without any tag. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The builder is mutable and reusable; each build call snapshots its current values, so later
     * setter calls leave earlier results unchanged.
     */
    static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        Builder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        Builder setAlbum(String album) {
            this.album = album;
            return this;
        }

        Builder setYear(String year) {
            this.year = year;
            return this;
        }

        Builder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        Builder setGenre(String genre) {
            this.genre = genre;
            return this;
        }

        TrackMetadata build() {
            return new TrackMetadata(this);
        }
    }
}
