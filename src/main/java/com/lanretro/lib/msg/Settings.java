/*
 * Copies the given map into a settings map and keeps the folder, which may be null. load reads
 * settings.json from the folder and fails with an IOException if the file is missing or its JSON
 * does not parse.
 */
package com.lanretro.lib.msg;

import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** Module settings, and the folder they were read from (none when made in code). */
public class Settings extends LinkedHashMap<String, Object> {
    private final Path folder;

    public Settings(Map<String, ?> settings, Path folder) {
        super(settings);
        this.folder = folder;
    }

    public Optional<Path> folder() {
        return Optional.ofNullable(folder);
    }

    public static Settings load(Path folder) throws IOException {
        return new Settings(Json.parse(Files.readString(folder.resolve("settings.json")), Map.class), folder);
    }
}
