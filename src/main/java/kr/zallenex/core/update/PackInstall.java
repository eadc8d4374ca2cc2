/*
 * Builds and prepares a modpack update. plan compares the wanted manifest, the previously
 * installed manifest, the mods folder listing and the loader's id-to-file map, and returns an
 * immutable Plan of downloads, removals, placements and config changes; it throws before anything
 * on disk is touched. prepare runs plan again and requires the result to equal the approved Plan.
 * It then checks the staged files in the session folder and writes the target envelope, followed
 * by an encoded Snapshot of the mods folder. encode and readSnapshot share one field order, and
 * atomicWrite replaces each session file in one move.
 */
package kr.zallenex.core.update;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/** 검증된 모드팩 변경을 원자적 설치 계획으로 만든다. */
public final class PackInstall {
    /**
     * Name of the snapshot file inside the session folder: prepare writes it and readSnapshot
     * reads it.
     */
    private static final String SNAPSHOT = "snapshot.bin";
    /**
     * First field of every encoded snapshot; readSnapshot rejects data that starts with anything
     * else.
     */
    private static final String SNAPSHOT_MAGIC = "utopia-pack-snapshot-1";
    /**
     * Caps the number of mods folder entries and each count read back from a snapshot.
     */
    private static final int MAX_FILES = 10_000;
    /**
     * Eight MiB limit, applied when a snapshot is encoded and again when it is read.
     */
    private static final int MAX_SNAPSHOT_BYTES = 8 * 1024 * 1024;

    private PackInstall() {}

    /**
     * source is null when the entry must come from a staged download. Otherwise it names a file
     * already in mods whose content matches the entry.
     */
    record Placement(PackManifest.Entry entry, String source) {}

    /** 실제 변경 전까지 한 덩어리로 승인해야 하는 다운로드와 파일 변경. */
    public static final class Plan {
        private final String targetRevision;
        private final String previousRevision;
        /**
         * Stored as an absolute, normalized string, so plans built from equivalent paths compare
         * equal.
         */
        private final String mods;
        private final String running;
        /**
         * Loaded ids after alias canonicalization, mapped to the file each was loaded from.
         */
        private final Map<String, String> installed;
        private final List<PackManifest.Entry> downloads;
        private final List<String> removals;
        private final List<Placement> placements;
        private final List<PackManifest.Config> configs;
        private final List<String> configRemovals;

        private Plan(PackManifest wanted, PackManifest previous, Path mods, String running,
                     Map<String, String> installed, List<PackManifest.Entry> downloads,
                     List<String> removals, List<Placement> placements,
                     List<PackManifest.Config> configs, List<String> configRemovals) {
            this.targetRevision = wanted.revision();
            // An empty string stands for "nothing installed", so equals and hashing never see
            // null.
            this.previousRevision = previous == null ? "" : previous.revision();
            this.mods = mods.toAbsolutePath().normalize().toString();
            this.running = running;
            // Every collection is copied into an unmodifiable one, so an approved Plan cannot
            // change after it is built.
            this.installed = Map.copyOf(installed);
            this.downloads = List.copyOf(downloads);
            this.removals = List.copyOf(removals);
            this.placements = List.copyOf(placements);
            this.configs = List.copyOf(configs);
            this.configRemovals = List.copyOf(configRemovals);
        }

        public List<PackManifest.Entry> downloads() { return downloads; }
        /**
         * Derived from placements in wanted-manifest order. Entries whose file is already correct
         * and stays in place have no placement.
         */
        public List<PackManifest.Entry> installs() {
            return placements.stream().map(Placement::entry).toList();
        }
        public List<String> removals() { return removals; }
        public List<PackManifest.Config> configs() { return configs; }
        public List<String> configRemovals() { return configRemovals; }
        /**
         * Adds each jar download's size to the size of every config install, since checkStaged
         * expects a staged .cfg for each config.
         */
        public long downloadBytes() {
            return downloads.stream().mapToLong(PackManifest.Entry::size).sum()
                    + configs.stream().mapToLong(PackManifest.Config::size).sum();
        }
        /**
         * Counts downloads, removals and config changes only; placements are not part of the test.
         */
        public boolean isEmpty() {
            return downloads.isEmpty() && removals.isEmpty()
                    && configs.isEmpty() && configRemovals.isEmpty();
        }
        List<Placement> placements() { return placements; }

        /**
         * Compares every field, including the folder, the running jar and the installed map. This
         * lets prepare detect any drift between approval and installation.
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof Plan p) {
                return targetRevision.equals(p.targetRevision)
                        && previousRevision.equals(p.previousRevision)
                        && mods.equals(p.mods) && running.equals(p.running)
                        && installed.equals(p.installed)
                        && downloads.equals(p.downloads)
                        && removals.equals(p.removals)
                        && placements.equals(p.placements)
                        && configs.equals(p.configs)
                        && configRemovals.equals(p.configRemovals);
            }
            return false;
        }
        @Override
        public int hashCode() {
            return Objects.hash(targetRevision, previousRevision, mods, running, installed,
                    downloads, removals, placements, configs, configRemovals);
        }
    }

    /** 새 manifest와 현재 mods 폴더를 비교한다. 실패하면 사용자 파일은 바뀌지 않는다. */
    public static Plan plan(PackManifest wanted, PackManifest previous, Path mods,
                            Map<String, String> installed, String running) throws IOException {
        // baseName rejects a running name that contains a path separator, so it can only name an
        // entry directly inside mods.
        if (wanted == null || mods == null || installed == null || !baseName(running)) {
            throw new IOException("모드팩 설치 정보가 올바르지 않습니다.");
        }
        // A lower sequence is refused. An equal sequence is allowed only with the same revision.
        // Example: previous 5/"a" with wanted 5/"b" throws, while wanted 6 with any revision
        // passes.
        if (previous != null && (wanted.sequence() < previous.sequence()
                || wanted.sequence() == previous.sequence()
                && !wanted.revision().equals(previous.revision()))) {
            throw new IOException("이미 설치한 모드팩보다 오래되었거나 번호가 재사용되었습니다.");
        }
        // Keys are folded names and values are the spellings on disk; all later lookups go through
        // fold.
        Map<String, String> files = directory(mods);
        // Resolves the on-disk spelling of the running jar; it must be a regular file, not a link.
        String actualRunning = files.get(PackManifest.fold(running));
        if (actualRunning == null
                || !Files.isRegularFile(mods.resolve(actualRunning), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("실행 중인 Utopia 파일을 찾을 수 없습니다.");
        }
        // Alias map from alias to entry id. Aliases from the wanted manifest win, because previous
        // ones are only added with putIfAbsent.
        Map<String, String> canonical = new HashMap<>();
        for (PackManifest.Entry entry : wanted.entries()) {
            for (String alias : entry.aliases()) canonical.put(alias, entry.id());
        }
        if (previous != null) {
            for (PackManifest.Entry entry : previous.entries()) {
                for (String alias : entry.aliases()) canonical.putIfAbsent(alias, entry.id());
            }
        }
        // Sorted copy of the loaded ids. Two ids that canonicalize to the same id must name the
        // same file, or the input is refused.
        Map<String, String> installedCopy = new TreeMap<>();
        // Folded file name to every canonical id loaded from it, since one jar may supply several
        // mods.
        Map<String, List<String>> loadedByFile = new HashMap<>();
        for (Map.Entry<String, String> item : installed.entrySet()) {
            String id = item.getKey(); String name = item.getValue();
            if (id == null || id.isEmpty() || !baseName(name)) {
                throw new IOException("설치된 모드 정보가 올바르지 않습니다.");
            }
            String foldedId = PackManifest.fold(id);
            foldedId = canonical.getOrDefault(foldedId, foldedId);
            String previousName = installedCopy.put(foldedId, name);
            if (previousName != null && !previousName.equals(name)) {
                throw new IOException("설치된 모드 ID가 중복되었습니다.");
            }
            List<String> ids = loadedByFile.computeIfAbsent(PackManifest.fold(name),
                    k -> new ArrayList<>());
            if (!ids.contains(foldedId)) ids.add(foldedId);
        }
        // If the loader reports a "utopia" id, its file must be the running jar.
        String loadedUtopia = installedCopy.get("utopia");
        if (loadedUtopia != null && !PackManifest.fold(loadedUtopia)
                .equals(PackManifest.fold(actualRunning))) {
            throw new IOException("실행 중인 Utopia와 설치된 Utopia 파일이 다릅니다.");
        }
        Map<String, PackManifest.Entry> oldById = new HashMap<>();
        Map<String, PackManifest.Entry> oldByName = new HashMap<>();
        Map<String, PackManifest.Entry> newById = new HashMap<>();
        for (PackManifest.Entry entry : wanted.entries()) newById.put(entry.id(), entry);
        if (previous != null) {
            for (PackManifest.Entry entry : previous.entries()) {
                oldById.put(entry.id(), entry);
                oldByName.put(PackManifest.fold(entry.name()), entry);
                // A file from the previous manifest that is still present must still match it;
                // otherwise the update stops instead of overwriting a user's edit.
                String existing = files.get(PackManifest.fold(entry.name()));
                if (existing != null && !PackManifest.matches(mods.resolve(existing), entry)) {
                    throw new IOException("이전에 설치한 파일이 변경되었습니다: " + existing);
                }
            }
        }
        // Folded file name to wanted id, for unmanaged files that must be removed to make room for
        // a wanted entry.
        Map<String, String> adopted = new HashMap<>();
        for (PackManifest.Entry entry : wanted.entries()) {
            String loaded = installedCopy.get(entry.id());
            PackManifest.Entry old = oldById.get(entry.id());
            String existing = files.get(PackManifest.fold(entry.name()));
            boolean exact = entry.name().equals(existing)
                    && PackManifest.matches(mods.resolve(existing), entry);
            // The file on disk already is this entry, and it carries no other id from either
            // manifest. Example: if the file also provides an id listed in the new manifest,
            // sameLocal is false.
            boolean sameLocal = exact && (loaded == null || loaded.equals(existing))
                    && loadedByFile.getOrDefault(PackManifest.fold(existing), List.of())
                    .stream().allMatch(id -> id.equals(entry.id())
                            || (!newById.containsKey(id) && !oldById.containsKey(id)));
            boolean utopiaEntry = entry.id().equals("utopia");
            // The mod with this id is loaded from another file that is neither the previous
            // managed file nor, for utopia, the running jar. That file is adopted for removal. It
            // is refused if it is missing, is not a regular file, is managed, is the running jar,
            // or belongs to utopia.
            if (loaded != null && !sameLocal
                    && (old == null || !PackManifest.fold(loaded)
                    .equals(PackManifest.fold(old.name())))
                    && (!utopiaEntry || !PackManifest.fold(loaded)
                    .equals(PackManifest.fold(actualRunning)))) {
                String file = files.get(PackManifest.fold(loaded));
                if (utopiaEntry || file == null
                        || !Files.isRegularFile(mods.resolve(file), LinkOption.NOFOLLOW_LINKS)
                        || oldByName.containsKey(PackManifest.fold(file))
                        || PackManifest.fold(file).equals(PackManifest.fold(actualRunning))) {
                    throw new IOException("같은 ID의 관리되지 않는 모드가 있습니다: " + entry.id());
                }
                adopted.put(PackManifest.fold(file), entry.id());
            }
            // An unmanaged entry already holds the wanted name. It is adopted only if it is a
            // regular file that is neither the running jar nor the target of the utopia entry.
            if (existing != null && !sameLocal && !oldByName.containsKey(PackManifest.fold(existing))
                    && (!utopiaEntry || !PackManifest.fold(existing)
                    .equals(PackManifest.fold(actualRunning)))) {
                if (utopiaEntry || !Files.isRegularFile(mods.resolve(existing),
                        LinkOption.NOFOLLOW_LINKS)
                        || PackManifest.fold(existing).equals(PackManifest.fold(actualRunning))) {
                    throw new IOException("같은 이름의 관리되지 않는 파일이 있습니다: " + existing);
                }
                adopted.put(PackManifest.fold(existing), entry.id());
            }
            // A non-utopia entry may not take the running jar's name.
            if (existing != null && PackManifest.fold(existing)
                    .equals(PackManifest.fold(actualRunning)) && !utopiaEntry) {
                throw new IOException("실행 중인 Utopia 파일 이름이 다른 모드와 충돌합니다.");
            }
        }
        // LinkedHashSet removes duplicates and keeps insertion order, which equals and fingerprint
        // depend on.
        Set<String> remove = new LinkedHashSet<>();
        if (previous != null) {
            for (PackManifest.Entry old : previous.entries()) {
                String existing = files.get(PackManifest.fold(old.name()));
                PackManifest.Entry replacement = newById.get(old.id());
                // An old file goes when its entry is dropped, when the exact spelling changes
                // (including case only), or when the hash or size changes.
                if (existing != null && (replacement == null
                        || !replacement.name().equals(existing)
                        || !replacement.sha256().equals(old.sha256())
                        || replacement.size() != old.size())) remove.add(existing);
            }
        }
        for (String file : adopted.keySet()) remove.add(files.get(file));
        PackManifest.Entry newUtopia = newById.get("utopia");
        // The running jar is removed unless it already has the new utopia entry's exact name and
        // content.
        if (!newUtopia.name().equals(actualRunning)
                || !PackManifest.matches(mods.resolve(actualRunning), newUtopia)) {
            remove.add(actualRunning);
        }
        // Removing a file removes every mod in it. An id owned by this file, by its adopted entry,
        // or by utopia in the running jar is allowed. An id that a manifest places in a different
        // file stops the plan. Ids unknown to both manifests do not stop it.
        for (String name : remove) {
            PackManifest.Entry old = oldByName.get(PackManifest.fold(name));
            String adoptedId = adopted.get(PackManifest.fold(name));
            for (String id : loadedByFile.getOrDefault(PackManifest.fold(name), List.of())) {
                if ((old != null && id.equals(old.id())) || id.equals(adoptedId)
                        || (id.equals("utopia") && PackManifest.fold(name)
                        .equals(PackManifest.fold(actualRunning)))) continue;
                PackManifest.Entry claimant = newById.get(id);
                if (claimant == null) claimant = oldById.get(id);
                if (claimant != null && !PackManifest.fold(claimant.name()).equals(PackManifest.fold(name))) {
                    throw new IOException("교체할 파일에 관리되지 않는 다른 모드가 있습니다: " + name);
                }
            }
        }
        List<PackManifest.Entry> downloads = new ArrayList<>();
        List<Placement> placements = new ArrayList<>();
        // A source is chosen in order: the file already at the target name, then the previous
        // entry's file when the hash and size are unchanged, then the running jar for utopia. If
        // none applies, the entry is downloaded.
        for (PackManifest.Entry entry : wanted.entries()) {
            String target = files.get(PackManifest.fold(entry.name()));
            String source = null;
            if (target != null && PackManifest.matches(mods.resolve(target), entry)) {
                // The content matches but the spelling differs or the file is being removed, so it
                // is reused as a source. Example: "Mod.jar" on disk and "mod.jar" wanted.
                if (!target.equals(entry.name()) || remove.contains(target)) source = target;
                else continue;
            }
            if (source == null) {
                PackManifest.Entry old = oldById.get(entry.id());
                String oldName = old == null ? null : files.get(PackManifest.fold(old.name()));
                if (oldName != null && old.sha256().equals(entry.sha256())
                        && old.size() == entry.size()) source = oldName;
            }
            if (source == null && entry.id().equals("utopia")
                    && PackManifest.matches(mods.resolve(actualRunning), entry)) {
                source = actualRunning;
            }
            // An occupied target name is acceptable only if that file is already scheduled for
            // removal.
            if (target != null && !remove.contains(target)) {
                throw new IOException("설치할 파일 이름이 이미 사용 중입니다: " + target);
            }
            if (source == null) downloads.add(entry);
            placements.add(new Placement(entry, source));
        }
        ConfigPlan configPlan = planConfigs(wanted, previous, mods);
        return new Plan(wanted, previous, mods, running, installedCopy, downloads,
                new ArrayList<>(remove), placements,
                configPlan.installs(), configPlan.removals());
    }

    /** 승인된 계획을 재검증하고 staging 파일 크기·해시를 확인한다. */
    public static Plan prepare(PackManifest wanted, PackManifest previous, Path mods,
                               Map<String, String> installed, String running, Path session,
                               Plan approved) throws IOException {
        // Both paths must be absolute, so the normalized mods string matches the one stored in the
        // approved Plan.
        if (session == null || mods == null || !session.isAbsolute() || !mods.isAbsolute()
                || approved == null) {
            throw new IOException("설치 경로 또는 승인 정보가 올바르지 않습니다.");
        }
        Path normalizedMods = mods.normalize();
        Path normalizedSession = session.normalize();
        // The session needs a parent, which holds the receipt, and must be a real directory
        // outside mods.
        if (normalizedSession.getParent() == null
                || normalizedSession.startsWith(normalizedMods)
                || !Files.isDirectory(normalizedSession, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("모드팩 임시 폴더가 올바르지 않습니다.");
        }
        checkReceipt(normalizedSession, previous);
        // Runs plan again on current disk state; any difference from the approved Plan means the
        // user must approve again.
        Plan current = plan(wanted, previous, normalizedMods, installed, running);
        if (!current.equals(approved)) {
            throw new IOException("승인 후 설치할 파일이 달라졌습니다. 다시 확인해 주세요.");
        }
        checkStaged(normalizedSession, current);
        // With a null ignore, scan records every entry in mods, because no name equals null.
        Snapshot snapshot = new Snapshot(normalizedMods.toString(), running,
                wanted.revision(), previous == null ? "" : previous.revision(),
                fingerprint(current), current.installed, scan(normalizedMods, null));
        // The snapshot is written last, so a snapshot on disk implies target.pack was already
        // written.
        atomicWrite(normalizedSession.resolve("target.pack"), wanted.envelope());
        atomicWrite(normalizedSession.resolve(SNAPSHOT), encode(snapshot));
        return current;
    }

    static void checkStaged(Path session, Plan plan) throws IOException {
        for (PackManifest.Entry entry : plan.downloads()) {
            // Staged jars are named by hash, so two entries with the same sha256 share one staged
            // file.
            Path staged = session.resolve(entry.sha256() + ".jar");
            if (!PackManifest.matches(staged, entry)) {
                throw new IOException("받은 파일의 크기 또는 해시가 올바르지 않습니다: " + entry.name());
            }
        }
        for (PackManifest.Config config : plan.configs()) {
            if (!PackManifest.matches(session.resolve(config.sha256() + ".cfg"),
                    config.sha256(), config.size())) {
                throw new IOException("받은 설정 파일의 크기 또는 해시가 올바르지 않습니다: " + config.path());
            }
        }
    }

    static Path configRoot(Path mods) throws IOException {
        // The config folder is a sibling of mods. Example: /game/mods gives /game/config. A mods
        // path with no parent throws.
        Path parent = mods.toAbsolutePath().normalize().getParent();
        if (parent == null) throw new IOException("게임 폴더를 찾을 수 없습니다.");
        return parent.resolve("config");
    }

    static Path configTarget(Path root, String relative) throws IOException {
        if (!PackManifest.validConfigPath(relative)) {
            throw new IOException("설정 파일 경로가 올바르지 않습니다: " + relative);
        }
        Path current = root;
        // Checked without following links, so a root that is a symbolic link fails the directory
        // test.
        if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)
                && !Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("config 폴더가 올바르지 않습니다.");
        }
        // Each path component is checked, so no link anywhere along the path can redirect the
        // write.
        for (String part : relative.split("/")) {
            current = current.resolve(part);
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(current)) {
                throw new IOException("설정 경로에 심볼릭 링크를 사용할 수 없습니다: " + relative);
            }
        }
        if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)
                && !Files.isRegularFile(current, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("설정 파일 자리에 다른 종류의 항목이 있습니다: " + relative);
        }
        return current;
    }

    static String configHash(Path target) throws IOException {
        // Returns null for an absent file, which never equals a manifest hash.
        return Files.exists(target, LinkOption.NOFOLLOW_LINKS) ? PackManifest.hash(target) : null;
    }

    private record ConfigPlan(List<PackManifest.Config> installs, List<String> removals) {}

    private static ConfigPlan planConfigs(PackManifest wanted, PackManifest previous, Path mods)
            throws IOException {
        Path root = configRoot(mods);
        Map<String, PackManifest.Config> before = new HashMap<>();
        if (previous != null) {
            for (PackManifest.Config config : previous.configs()) before.put(config.path(), config);
        }
        List<PackManifest.Config> installs = new ArrayList<>();
        Set<String> wantedPaths = new LinkedHashSet<>();
        for (PackManifest.Config config : wanted.configs()) {
            wantedPaths.add(config.path());
            String current = configHash(configTarget(root, config.path()));
            // The file already has the wanted content.
            if (config.sha256().equals(current)) continue;
            PackManifest.Config old = before.get(config.path());
            // The previous manifest already had this content, so a differing file on disk is a
            // user change and is kept. Example: previous X, wanted X, disk Y skips; previous X,
            // wanted Z, disk Y installs.
            if (old != null && old.sha256().equals(config.sha256())) continue;
            installs.add(config);
        }
        List<String> removals = new ArrayList<>();
        // A config the new manifest drops is removed only if the disk still holds the previous
        // content. Edited or missing files stay.
        for (PackManifest.Config old : before.values()) {
            if (wantedPaths.contains(old.path())
                    || !old.sha256().equals(configHash(configTarget(root, old.path())))) continue;
            removals.add(old.path());
        }
        // Natural ordering keeps the plan, and with it equals and the fingerprint, independent of
        // hash map iteration.
        removals.sort(null);
        return new ConfigPlan(installs, removals);
    }

    static void checkReceipt(Path session, PackManifest previous) throws IOException {
        // The receipt lives beside the session folder. With no previous manifest it must be
        // absent; otherwise its bytes must equal the previous envelope.
        Path receipt = session.getParent().resolve("installed.pack");
        if (previous == null) {
            if (Files.exists(receipt, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("모드팩 설치 기록이 달라졌습니다.");
            }
            return;
        }
        if (!Files.isRegularFile(receipt, LinkOption.NOFOLLOW_LINKS)
                || !Arrays.equals(readBounded(receipt, PackManifest.MAX_ENVELOPE_BYTES), previous.envelope())) {
            throw new IOException("모드팩 설치 기록이 달라졌습니다.");
        }
    }

    static Map<String, String> directory(Path mods) throws IOException {
        if (!Files.isDirectory(mods, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("mods 폴더를 찾을 수 없습니다.");
        }
        Map<String, String> files = new HashMap<>();
        // Two names that fold to the same key are refused. The size test after put allows at most
        // MAX_FILES entries.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(mods)) {
            for (Path path : stream) {
                String name = path.getFileName().toString();
                if (!baseName(name) || files.put(PackManifest.fold(name), name) != null
                        || files.size() > MAX_FILES) {
                    throw new IOException("mods 폴더에 충돌하거나 올바르지 않은 파일 이름이 있습니다.");
                }
            }
        }
        return files;
    }

    private static boolean baseName(String name) {
        // Rejects null, empty, ".", "..", both separators and NUL, so the name stays a single
        // entry inside the folder.
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Type codes: J is a regular .jar with size and hash, L is a link with its target in hash, and
     * D, F and O are directory, other regular file and anything else. Non-jar entries use size 0
     * and hash "".
     */
    record FileState(String name, char type, long size, String hash) {}
    record Snapshot(String mods, String running, String target, String previous,
                    String plan, Map<String, String> installed, List<FileState> files) {}

    /** ignore 이름의 항목을 제외한 mods 폴더 항목의 상태를 기록한다. */
    static List<FileState> scan(Path mods, String ignore) throws IOException {
        Map<String, String> names = directory(mods);
        List<FileState> states = new ArrayList<>(names.size());
        for (String name : names.values()) {
            if (name.equals(ignore)) continue;
            Path path = mods.resolve(name);
            // Attributes are read without following links before and after hashing. A jar whose
            // size, modification time or file key changes in between makes the scan fail, not
            // record a mixed state.
            BasicFileAttributes before = Files.readAttributes(path,
                    BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            long size = 0; String hash = ""; char type;
            if (before.isRegularFile() && PackManifest.fold(name).endsWith(".jar")) {
                type = 'J'; size = before.size(); hash = PackManifest.hash(path);
                BasicFileAttributes after = Files.readAttributes(path,
                        BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                if (!after.isRegularFile() || before.size() != after.size()
                        || !before.lastModifiedTime().equals(after.lastModifiedTime())
                        || !Objects.equals(before.fileKey(), after.fileKey())) {
                    throw new IOException("검사 중 모드 파일이 변경되었습니다: " + name);
                }
            } else if (before.isSymbolicLink()) {
                if (PackManifest.fold(name).endsWith(".jar")) {
                    throw new IOException("모드 파일에 심볼릭 링크를 사용할 수 없습니다: " + name);
                }
                type = 'L'; hash = Files.readSymbolicLink(path).toString();
            } else if (before.isDirectory()) type = 'D';
            else if (before.isRegularFile()) type = 'F';
            else type = 'O';
            states.add(new FileState(name, type, size, hash));
        }
        // Sorted by name, so two scans of the same folder give equal lists.
        states.sort(Comparator.comparing(FileState::name));
        return List.copyOf(states);
    }

    static Snapshot readSnapshot(Path session) throws IOException {
        byte[] bytes = readBounded(session.resolve(SNAPSHOT), MAX_SNAPSHOT_BYTES);
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (!in.readUTF().equals(SNAPSHOT_MAGIC)) {
                throw new IOException("모드팩 설치 정보가 올바르지 않습니다.");
            }
            String mods = in.readUTF(); String running = in.readUTF();
            String target = in.readUTF(); String previous = in.readUTF();
            // Fields are read in the order encode writes them. Each count is bounded before
            // anything is allocated.
            String plan = in.readUTF(); int installedCount = in.readInt();
            if (installedCount < 0 || installedCount > MAX_FILES) {
                throw new IOException("모드팩 설치 정보가 너무 큽니다.");
            }
            Map<String, String> installed = new TreeMap<>();
            for (int i = 0; i < installedCount; i++) {
                // A repeated key would lose an entry, so it fails the read.
                if (installed.put(in.readUTF(), in.readUTF()) != null) {
                    throw new IOException("모드팩 설치 정보가 중복되었습니다.");
                }
            }
            int count = in.readInt();
            if (count < 0 || count > MAX_FILES) throw new IOException("모드팩 설치 정보가 너무 큽니다.");
            List<FileState> states = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                states.add(new FileState(in.readUTF(), in.readChar(), in.readLong(), in.readUTF()));
            }
            // Bytes left after the last record mean the data is not a snapshot from encode.
            if (in.read() != -1) throw new IOException("모드팩 설치 정보가 올바르지 않습니다.");
            return new Snapshot(mods, running, target, previous, plan,
                    Map.copyOf(installed), List.copyOf(states));
        }
    }

    private static byte[] encode(Snapshot snapshot) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(SNAPSHOT_MAGIC); out.writeUTF(snapshot.mods());
            out.writeUTF(snapshot.running()); out.writeUTF(snapshot.target());
            out.writeUTF(snapshot.previous()); out.writeUTF(snapshot.plan());
            out.writeInt(snapshot.installed().size());
            // The TreeMap gives installed entries in sorted key order, so equal snapshots encode
            // to equal bytes.
            for (Map.Entry<String, String> entry : new TreeMap<>(snapshot.installed()).entrySet()) {
                out.writeUTF(entry.getKey()); out.writeUTF(entry.getValue());
            }
            out.writeInt(snapshot.files().size());
            for (FileState file : snapshot.files()) {
                out.writeUTF(file.name()); out.writeChar(file.type());
                out.writeLong(file.size()); out.writeUTF(file.hash());
            }
        }
        // The size is checked after writing, so a snapshot that is too large is never handed to
        // atomicWrite.
        if (bytes.size() > MAX_SNAPSHOT_BYTES) {
            throw new IOException("모드팩 설치 정보가 너무 큽니다.");
        }
        return bytes.toByteArray();
    }

    /** 설치 계획의 내용을 하나의 해시로 요약한다. */
    static String fingerprint(Plan plan) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Each list is preceded by its length, so different plans cannot serialize to the same
            // bytes. Entries are recorded by id, and placements also record their source.
            out.writeInt(plan.downloads.size());
            for (PackManifest.Entry entry : plan.downloads) out.writeUTF(entry.id());
            out.writeInt(plan.removals.size());
            for (String name : plan.removals) out.writeUTF(name);
            out.writeInt(plan.placements.size());
            for (Placement placement : plan.placements) {
                out.writeUTF(placement.entry().id());
                out.writeBoolean(placement.source() != null);
                if (placement.source() != null) out.writeUTF(placement.source());
            }
            out.writeInt(plan.configs.size());
            for (PackManifest.Config config : plan.configs) {
                out.writeUTF(config.path());
                out.writeUTF(config.sha256());
            }
            out.writeInt(plan.configRemovals.size());
            for (String path : plan.configRemovals) out.writeUTF(path);
        }
        return PackManifest.hashBytes(bytes.toByteArray());
    }

    static byte[] readBounded(Path path, int max) throws IOException {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("필요한 파일을 찾을 수 없습니다: " + path.getFileName());
        }
        try (InputStream in = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            // Reads one byte past the limit, which detects an oversize file without reading it
            // all. Example: a max of 8 bytes reads up to 9, and 9 bytes throws.
            byte[] bytes = in.readNBytes(max + 1);
            if (bytes.length > max) {
                throw new IOException("파일이 너무 큽니다: " + path.getFileName());
            }
            return bytes;
        }
    }

    static void atomicWrite(Path target, byte[] bytes) throws IOException {
        // The temporary file is created in the target's directory, so ATOMIC_MOVE stays within one
        // filesystem.
        Path temp = Files.createTempFile(target.getParent(), ".utopia-", ".tmp");
        try {
            Files.write(temp, bytes);
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Removes the temporary file if the write or move failed. After a successful move
            // there is nothing left to delete.
            Files.deleteIfExists(temp);
        }
    }
}
