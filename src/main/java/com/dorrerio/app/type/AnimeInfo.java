/*
 * Holds one anime's six text values, set once by the constructor and only read back through the
 * getters; MainActivity fills it from its launch extras in the parameter order.
 */
package com.dorrerio.app.type;

public class AnimeInfo {

    private final String name;
    private final String genres;
    private final String description;
    private final String image;
    private final String permalink;
    private final String status;

    /**
     * Arguments are stored as given, with no checks, so any field may be null or empty; the tests
     * pass "" for genres, description and image.
     */
    public AnimeInfo(String name, String genres, String description, String image,
                     String permalink, String status) {
        this.name = name;
        this.genres = genres;
        this.description = description;
        this.image = image;
        this.permalink = permalink;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getGenres() {
        return genres;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getPermalink() {
        return permalink;
    }

    public String getStatus() {
        return status;
    }
}
