/*
 * Runs as a separate process that waits for a given game process to exit and then switches a mods
 * folder, and its related config files, to an approved pack revision. main checks the process ID
 * and start time against the values passed in, blocks until the game exits, calls apply, and then
 * empties and deletes the session folder. apply takes a non-blocking file lock in the session's
 * parent folder, and applyLocked re-checks every recorded approval fact before, during and after
 * the swap. All changes go through a transaction folder inside mods, and installed.pack is written
 * last as the commit point. Any failure undoes mod files first and then configs, each in reverse
 * order.
 */
package kr.zallenex.core.update;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;
import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.WRITE;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * 실행 중인 게임 프로세스의 ID와 생성 시각이 최초 확인값과 같을 때만
 * 게임 종료 후 모드 팩을 설치하는 독립 실행기입니다.
 */
public final class PackSwap {
    /** 유틸리티 클래스이므로 인스턴스를 만들 수 없습니다. */
    private PackSwap() {}

    /**
     * 게임 프로세스의 식별값과 생성 시각이 최초 확인값과 같을 때만
     * 게임이 끝나기를 기다린 뒤 모드 교체를 실행합니다.
     *
     * @param args 게임 프로세스 ID, 생성 시각(Unix epoch millisecond), mods 폴더, 임시 폴더,
     *             패키지 키, 승인 당시의 실행 정보
     * @throws Exception 모드 교체가 실패한 경우
     */
    public static void main(String[] args) throws Exception {
        // The six arguments are, in order: process ID, process start time in epoch milliseconds,
        // mods folder, session folder, package key and the running info recorded at approval.
        if (args.length != 6) {
            throw new IOException("모드팩 교체 인자가 올바르지 않습니다.");
        }

        final long processId;
        final long processCreatedAt;
        try {
            processId = Long.parseLong(args[0]);
            processCreatedAt = Long.parseLong(args[1]);
        } catch (NumberFormatException e) {
            throw new IOException("게임 프로세스 정보가 올바르지 않습니다.", e);
        }
        // Rejects zero or negative values, and rejects this launcher's own PID, because waiting on
        // its own exit would never return.
        if (processId <= 0 || processCreatedAt <= 0 || processId == ProcessHandle.current().pid()) {
            throw new IOException("게임 프로세스 정보가 올바르지 않습니다.");
        }
        // If no process has this ID, or it has already exited, the start-time check and the wait
        // are skipped and the swap goes ahead at once.
        final ProcessHandle gameProcess = ProcessHandle.of(processId).orElse(null);
        if (gameProcess != null && gameProcess.isAlive()) {
            final Optional<Instant> startedAt = gameProcess.info().startInstant();
            // Comparing the start time guards against PID reuse: a new process that got the same
            // ID has a different start instant, so the swap is refused instead of waiting on the
            // wrong process.
            if (startedAt.isEmpty() || startedAt.get().toEpochMilli() != processCreatedAt) {
                throw new IOException("게임 프로세스가 바뀌어 모드팩을 교체하지 않았습니다.");
            }
            // Blocks until the game exits; an interruption or an execution failure propagates out
            // of main, so the swap never runs.
            gameProcess.onExit().get();
        }
        // Session cleanup comes after apply returns, so a failed swap throws first and leaves the
        // session folder in place for inspection.
        final Path session = Path.of(args[3]);
        apply(Path.of(args[2]), session, args[4], args[5]);

        // Only direct entries are removed. A file that cannot be deleted is marked for deletion
        // when this JVM exits, so deleting the folder then fails and only a warning is printed.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(session)) {
            for (final Path file : files) {
                try {
                    Files.deleteIfExists(file);
                } catch (IOException e) {
                    file.toFile().deleteOnExit();
                }
            }
        } finally {
            try {
                Files.deleteIfExists(session);
            } catch (IOException e) {
                System.err.println("모드팩 임시 폴더 정리 실패: " + session);
            }
        }
    }

    /**
     * 설치 잠금을 얻은 뒤 준비된 모드 조각을 교체합니다.
     *
     * @param modsArg mods 폴더
     * @param sessionArg 준비된 파일이 들어 있는 패키지별 임시 폴더
     * @param key 패키지 키
     * @param running 승인 당시의 실행 정보
     * @throws IOException 입력값이 잘못되었거나 교체를 완료하지 못한 경우
     */
    static void apply(final Path modsArg, final Path sessionArg,
            final String key, final String running) throws IOException {
        if (!modsArg.isAbsolute() || !sessionArg.isAbsolute()) {
            throw new IOException("설치 경로가 올바르지 않습니다.");
        }
        final Path mods = modsArg.normalize();
        final Path session = sessionArg.normalize();
        // The session must have a parent, because the lock, installed.pack and config-backup all
        // live there. It must also sit outside mods and be a real directory rather than a symbolic
        // link.
        if (session.getParent() == null || session.startsWith(mods)
                || !Files.isDirectory(session, NOFOLLOW_LINKS)) {
            throw new IOException("모드팩 임시 폴더가 올바르지 않습니다.");
        }
        final Path lockPath = session.getParent().resolve(".pack-update.lock");
        // The lock file is shared by all sessions under the same parent, so two launchers working
        // on one install exclude each other.
        try (FileChannel channel = FileChannel.open(lockPath, CREATE, WRITE, NOFOLLOW_LINKS)) {
            final FileLock lock;
            try {
                // tryLock does not wait. It returns null when another process holds the lock and
                // throws when this JVM already holds an overlapping lock; both cases are reported
                // as an install already in progress.
                lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                throw new IOException("다른 모드팩 설치가 진행 중입니다.", e);
            }
            if (lock == null) {
                throw new IOException("다른 모드팩 설치가 진행 중입니다.");
            }
            // The lock is released before the channel closes, whether applyLocked returns or
            // throws.
            try (lock) {
                applyLocked(mods, session, key, running);
            }
        }
    }

    /**
     * 설치 잠금을 보유한 상태에서 모드 조각을 하나의 백업 단위로 교체합니다.
     *
     * @param mods 검증된 mods 폴더
     * @param session 준비된 파일이 들어 있는 패키지별 임시 폴더
     * @param key 패키지 키
     * @param running 승인 당시의 실행 정보
     * @throws IOException 교체에 실패한 경우, 가능한 만큼 되돌린 뒤 던집니다
     */
    private static void applyLocked(final Path mods, final Path session,
            final String key, final String running) throws IOException {
        // The snapshot holds what was approved: the mods path, running info, target and previous
        // revisions, the mods file list, the plan fingerprint and other data that plan needs.
        final PackInstall.Snapshot snapshot = PackInstall.readSnapshot(session);
        if (!snapshot.mods().equals(mods.toString()) || !snapshot.running().equals(running)) {
            throw new IOException("승인한 설치 경로가 달라졌습니다.");
        }
        final PackManifest wanted = PackManifest.verify(
                PackInstall.readBounded(session.resolve("target.pack"), PackManifest.MAX_ENVELOPE_BYTES), key);
        if (!wanted.revision().equals(snapshot.target())) {
            throw new IOException("승인한 모드팩 목록이 달라졌습니다.");
        }
        PackManifest previous = null;
        if (!snapshot.previous().isEmpty()) {
            // A previous revision is recorded only when one was installed, so installed.pack is
            // read and checked only in that case.
            previous = PackManifest.verify(PackInstall.readBounded(
                    session.getParent().resolve("installed.pack"), PackManifest.MAX_ENVELOPE_BYTES), key);
            if (!previous.revision().equals(snapshot.previous())) {
                throw new IOException("모드팩 설치 기록이 달라졌습니다.");
            }
        }
        verifyState(session, key, snapshot, wanted, previous);
        // Passing null leaves nothing out of the scan; any file added, removed or changed in mods
        // since approval stops the install here.
        if (!PackInstall.scan(mods, null).equals(snapshot.files())) {
            throw new IOException("승인 후 mods 폴더가 변경되었습니다. 다시 확인해 주세요.");
        }
        // The plan is rebuilt from the verified inputs, and its fingerprint must equal the
        // approved one, so a plan that would differ from the one the user saw is never applied.
        final PackInstall.Plan plan = PackInstall.plan(
                wanted, previous, mods, snapshot.installed(), running);
        if (!PackInstall.fingerprint(plan).equals(snapshot.plan())) {
            throw new IOException("승인 후 설치할 파일이 달라졌습니다. 다시 확인해 주세요.");
        }
        PackInstall.checkStaged(session, plan);

        // The transaction folder is created inside mods so that backups and copies sit on the same
        // file store, where moving files out and hard-linking copies back in are possible.
        final Path transaction = Files.createTempDirectory(mods, ".utopia-pack-");
        // This folder's name is passed to later scans so that the transaction folder itself is not
        // counted as a change to mods.
        final String ignore = transaction.getFileName().toString();
        final List<Path> newFiles = new ArrayList<>();
        final List<Backup> backups = new ArrayList<>();
        final List<Created> created = new ArrayList<>();
        final List<ConfigUndo> configUndo = new ArrayList<>();
        boolean committed = false;
        try {
            for (int i = 0; i < plan.placements().size(); i++) {
                final PackInstall.Placement placement = plan.placements().get(i);
                // A placement with no source is read from the session as <sha256>.jar; otherwise
                // an existing file in mods is reused. Both the source and the copy are
                // hash-checked, so a file changed during copying is caught.
                final Path source = placement.source() == null ? session.resolve(
                        placement.entry().sha256() + ".jar") : mods.resolve(
                                placement.source());
                if (!PackManifest.matches(source, placement.entry())) {
                    throw new IOException("설치 원본이 달라졌습니다: " + placement.entry().name());
                }
                final Path copy = transaction.resolve("new-" + i);
                newFiles.add(copy);
                Files.copy(source, copy, NOFOLLOW_LINKS);
                if (!PackManifest.matches(copy, placement.entry())) {
                    throw new IOException("복사한 파일의 해시가 올바르지 않습니다: "
                            + placement.entry().name());
                }
            }

            // Copying can take time, so the approval state and the mods listing are checked again
            // right before the first destructive step.
            verifyState(session, key, snapshot, wanted, previous);
            if (!PackInstall.scan(mods, ignore).equals(snapshot.files())) {
                throw new IOException("설치 중 mods 폴더가 변경되었습니다.");
            }
            final Map<String, PackInstall.FileState> original = new HashMap<>();
            for (final PackInstall.FileState file : snapshot.files()) {
                original.put(file.name(), file);
            }
            for (int i = 0; i < plan.removals().size(); i++) {
                final String name = plan.removals().get(i);
                final Path source = mods.resolve(name);
                final Path backup = transaction.resolve("old-" + i);
                // The file is moved first and then checked. The backup is recorded before the
                // check, so if the check fails, rollback still moves this file back.
                Files.move(source, backup);
                backups.add(new Backup(name, backup));
                final PackInstall.FileState expected = original.get(name);
                // The removed file must match its snapshot record exactly: type 'J', a regular
                // file, and the same size and hash.
                if (expected == null || expected.type() != 'J'
                        || !Files.isRegularFile(backup, NOFOLLOW_LINKS)
                        || Files.size(backup) != expected.size()
                        || !PackManifest.hash(backup).equals(expected.hash())) {
                    throw new IOException("교체 중 모드 파일이 변경되었습니다: " + name);
                }
            }
            for (int i = 0; i < plan.placements().size(); i++) {
                final PackInstall.Placement placement = plan.placements().get(i);
                final String name = placement.entry().name();
                // Names are compared in folded form, so a file differing only by letter case is
                // treated as taken.
                if (PackInstall.directory(mods).containsKey(PackManifest.fold(name))) {
                    throw new IOException("설치할 파일 이름이 이미 사용 중입니다: " + name);
                }
                final Path copy = newFiles.get(i);
                final Path destination = mods.resolve(name);
                // The copy's file key is saved so rollback deletes the link only if it still
                // refers to this same file.
                final Object fileKey = Files.readAttributes(copy, BasicFileAttributes.class,
                        NOFOLLOW_LINKS).fileKey();
                // A hard link makes the file appear in mods in one step and fails if the name
                // exists. The copy stays in the transaction folder, which cleanup deletes after
                // commit.
                Files.createLink(destination, copy);
                created.add(new Created(destination, fileKey, placement.entry()));
            }

            // After the jar swap, mods must look exactly like the snapshot minus removals plus
            // placements.
            final List<PackInstall.FileState> expected = expectedFiles(snapshot, plan);
            if (!PackInstall.scan(mods, ignore).equals(expected)) {
                throw new IOException("설치 중 mods 폴더가 변경되었습니다.");
            }
            applyConfigs(plan, session, mods, transaction, newFiles, configUndo);
            verifyState(session, key, snapshot, wanted, previous);
            // installed.pack is written last, and committed is set only after it succeeds. Any
            // earlier failure therefore leaves the old receipt and triggers rollback.
            PackInstall.atomicWrite(session.getParent().resolve("installed.pack"),
                    wanted.envelope());
            committed = true;
        } catch (IOException | RuntimeException failure) {
            // Mod files are restored first and then configs. Restore errors are attached to the
            // original failure as suppressed exceptions, so the first cause stays on top.
            final IOException rollback = rollback(mods, created, backups);
            final IOException configRollback = rollbackConfigs(configUndo);
            if (configRollback != null) failure.addSuppressed(configRollback);
            if (rollback != null) {
                failure.addSuppressed(rollback);
            }
            if (failure instanceof IOException io) throw io;
            throw new IOException("모드팩을 교체하지 못했습니다.", failure);
        } finally {
            // Temporary files are deleted after a commit, or after a rollback that put every
            // backup back and removed every link. If anything is still in place, the transaction
            // folder is kept so the backups can be recovered by hand.
            if (committed || (backups.stream().noneMatch(b -> Files.exists(
                    b.path(), NOFOLLOW_LINKS))
                    && created.stream().noneMatch(c -> Files.exists(c.path(),
                            NOFOLLOW_LINKS)))) {
                cleanup(transaction, newFiles, backups);
            }
        }
    }

    /**
     * 설치 준비 정보, 목표 모드팩 증서와 이전 설치 기록이 승인 당시와 같은지 확인합니다.
     *
     * @param session 설치 준비 정보가 들어 있는 임시 폴더
     * @param key 패키지 키
     * @param snapshot 승인 당시의 설치 기록
     * @param wanted 승인한 다음 모드팩 증서
     * @param previous 이전 모드팩 증서
     * @throws IOException 준비 정보, 증서 또는 설치 기록이 달라진 경우
     */
    private static void verifyState(final Path session, final String key,
            final PackInstall.Snapshot snapshot, final PackManifest wanted,
            final PackManifest previous) throws IOException {
        // Every check rereads the files from disk, so changes made between checks are caught.
        if (!PackInstall.readSnapshot(session).equals(snapshot)) {
            throw new IOException("설치 준비 정보가 달라졌습니다.");
        }
        final byte[] target = PackInstall.readBounded(session.resolve("target.pack"), PackManifest.MAX_ENVELOPE_BYTES);
        // The bytes must equal the envelope already verified, and must verify again under the key
        // with the same revision.
        if (!Arrays.equals(target, wanted.envelope())
                || !PackManifest.verify(target, key).revision().equals(wanted.revision())) {
            throw new IOException("모드팩 서명 또는 목록이 달라졌습니다.");
        }
        PackInstall.checkReceipt(session, previous);
        if (previous != null) {
            final byte[] receipt = PackInstall.readBounded(
                    session.getParent().resolve("installed.pack"), PackManifest.MAX_ENVELOPE_BYTES);
            if (!PackManifest.verify(receipt, key).revision().equals(previous.revision())) {
                throw new IOException("모드팩 설치 기록의 서명이 달라졌습니다.");
            }
        }
    }

    /**
     * mods 폴더에 기대되는 최종 파일 목록을 계산합니다.
     *
     * @param snapshot 실행기가 시작했을 때의 설치 기록
     * @param plan 실행기가 적용하려는 설치 계획
     * @return mods 폴더에 기대되는 최종 파일 목록
     */
    private static List<PackInstall.FileState> expectedFiles(
            final PackInstall.Snapshot snapshot, final PackInstall.Plan plan) {
        // Example: snapshot files a.jar and b.jar, removal b.jar and placement c.jar give a.jar
        // plus a new 'J' record for c.jar that carries the entry's size and hash.
        final List<PackInstall.FileState> expected = new ArrayList<>();
        for (final PackInstall.FileState state : snapshot.files()) {
            if (!plan.removals().contains(state.name())) {
                expected.add(state);
            }
        }
        for (final PackInstall.Placement placement : plan.placements()) {
            final PackManifest.Entry entry = placement.entry();
            expected.add(new PackInstall.FileState(
                    entry.name(), 'J', entry.size(), entry.sha256()));
        }
        // List equality depends on order, so this sort must match the order in which scan returns
        // its files.
        expected.sort(Comparator.comparing(PackInstall.FileState::name));
        return List.copyOf(expected);
    }

    /** 되돌릴 설정 파일과 그 백업 복사본입니다. 원래 파일이 없었으면 backup은 null입니다. */
    private record ConfigUndo(Path target, Path backup) {}

    /** 검증된 모드 파일이 확정되기 전에 설정 원본을 교체하거나 삭제합니다. */
    private static void applyConfigs(final PackInstall.Plan plan, final Path session,
            final Path mods, final Path transaction, final List<Path> scratch,
            final List<ConfigUndo> undo) throws IOException {
        final Path root = PackInstall.configRoot(mods);
        final Path keep = session.getParent().resolve("config-backup");
        // The counter is shared by both loops, so every cfg-old name in the transaction folder is
        // unique.
        int n = 0;
        for (final PackManifest.Config config : plan.configs()) {
            final Path source = session.resolve(config.sha256() + ".cfg");
            if (!PackManifest.matches(source, config.sha256(), config.size())) {
                throw new IOException("설정 파일 원본이 달라졌습니다: " + config.path());
            }
            final Path target = PackInstall.configTarget(root, config.path());
            // The backup is taken and the undo record added before the file is touched, so a
            // failure partway through can still be undone.
            final Path backup = backupConfig(target, config.path(), keep, transaction, n++, scratch);
            undo.add(new ConfigUndo(target, backup));
            Files.createDirectories(target.getParent());
            // The temp file is made in the target's own folder so that the atomic move is a rename
            // within one directory.
            final Path temp = Files.createTempFile(target.getParent(), ".utopia-", ".tmp");
            try {
                Files.copy(source, temp, REPLACE_EXISTING);
                if (!PackManifest.matches(temp, config.sha256(), config.size())) {
                    throw new IOException("복사한 설정 파일의 해시가 올바르지 않습니다: " + config.path());
                }
                Files.move(temp, target, ATOMIC_MOVE, REPLACE_EXISTING);
            } finally {
                // After a successful move the temp file is gone and this does nothing; after a
                // failure it removes the partial copy.
                Files.deleteIfExists(temp);
            }
        }
        for (final String path : plan.configRemovals()) {
            final Path target = PackInstall.configTarget(root, path);
            final Path backup = backupConfig(target, path, keep, transaction, n++, scratch);
            undo.add(new ConfigUndo(target, backup));
            // A target that did not exist has a null backup, and undoing it deletes whatever is at
            // that path.
            Files.deleteIfExists(target);
        }
    }

    /**
     * 설정 파일을 트랜잭션 폴더와 config-backup 폴더(원래 상대 경로 유지)에 복사하고
     * 트랜잭션 쪽 복사본을 돌려줍니다. 파일이 없으면 null을 돌려줍니다.
     */
    private static Path backupConfig(final Path target, final String relative,
            final Path keep, final Path transaction, final int n,
            final List<Path> scratch) throws IOException {
        // Missing targets, directories and symbolic links return null, so rollback deletes the
        // path instead of restoring content.
        if (!Files.isRegularFile(target, NOFOLLOW_LINKS)) return null;
        final Path copy = transaction.resolve("cfg-old-" + n);
        // The copy is added to the scratch list so that cleanup deletes it along with the new jar
        // copies.
        scratch.add(copy);
        Files.copy(target, copy);
        final Path saved = keep.resolve(relative);
        Files.createDirectories(saved.getParent());
        // The config-backup copy lives outside the transaction folder and outlasts cleanup, and
        // the same path is overwritten on each later run.
        Files.copy(target, saved, REPLACE_EXISTING);
        return copy;
    }

    /** 설정 변경을 역순으로 되돌리고, 실패한 내용을 모아 돌려줍니다. */
    private static IOException rollbackConfigs(final List<ConfigUndo> undo) {
        IOException failures = null;
        // Reverse order matters when one path is changed more than once: the earliest backup,
        // holding the original content, is restored last.
        for (int i = undo.size() - 1; i >= 0; i--) {
            final ConfigUndo item = undo.get(i);
            try {
                if (item.backup() != null) {
                    Files.copy(item.backup(), item.target(), REPLACE_EXISTING);
                } else {
                    Files.deleteIfExists(item.target());
                }
            } catch (IOException e) {
                if (failures == null) {
                    failures = new IOException(
                            "설정 파일 복원을 완료하지 못했습니다. config-backup 폴더를 확인해 주세요.");
                }
                failures.addSuppressed(e);
            }
        }
        return failures;
    }

    /** 치운 모드 파일의 원래 이름과 백업 위치입니다. */
    private record Backup(String name, Path path) {}

    /** 실행기가 mods 폴더에 만든 링크와 그 파일 키, 설치 항목입니다. */
    private record Created(Path path, Object fileKey, PackManifest.Entry entry) {}

    /**
     * 생성 링크와 백업을 역순으로 원위치시킵니다.
     *
     * @return 롤백 중 발생한 오류, 없으면 null
     */
    private static IOException rollback(final Path mods, final List<Created> created,
            final List<Backup> backups) {
        IOException failures = null;
        // Links are removed first, which frees names that the backups below may need again.
        for (int i = created.size() - 1; i >= 0; i--) {
            final Created file = created.get(i);
            try {
                if (Files.exists(file.path(), NOFOLLOW_LINKS)) {
                    final BasicFileAttributes attributes = Files.readAttributes(
                            file.path(), BasicFileAttributes.class, NOFOLLOW_LINKS);
                    // Some file systems report no file key, and then only the hash is checked. A
                    // file that was swapped or edited is kept rather than deleted.
                    if ((file.fileKey() != null && !Objects.equals(
                            file.fileKey(), attributes.fileKey()))
                            || !PackManifest.matches(file.path(), file.entry())) {
                        throw new IOException("설치 중 다른 파일로 바뀌어 지우지 않았습니다: "
                                + file.path().getFileName());
                    }
                    Files.delete(file.path());
                }
            } catch (IOException e) {
                if (failures == null) {
                    failures = new IOException(
                            "모드팩 복원을 완료하지 못했습니다. 백업을 확인해 주세요.");
                }
                failures.addSuppressed(e);
            }
        }
        for (int i = backups.size() - 1; i >= 0; i--) {
            final Backup backup = backups.get(i);
            try {
                final Path original = mods.resolve(backup.name());
                // Restoring is refused if any name with the same folded form is present, so a new
                // file is never overwritten.
                if (PackInstall.directory(mods).containsKey(PackManifest.fold(backup.name()))) {
                    throw new IOException("같은 이름의 파일이 생겨 백업을 덮어쓰지 않았습니다: "
                            + backup.name());
                }
                if (Files.isRegularFile(backup.path(), NOFOLLOW_LINKS)) {
                    // The backup is hard-linked back first and deleted afterwards, so the content
                    // always exists under at least one name.
                    Files.createLink(original, backup.path());
                    Files.delete(backup.path());
                } else if (Files.isSymbolicLink(backup.path())) {
                    Files.createSymbolicLink(original, Files.readSymbolicLink(backup.path()));
                    Files.delete(backup.path());
                } else {
                    // Anything other than a regular file or a symbolic link stays in the
                    // transaction folder, and the nonempty folder makes cleanup skip it.
                    throw new IOException("백업 파일의 종류가 바뀌어 보관했습니다: " + backup.name());
                }
            } catch (IOException e) {
                if (failures == null) {
                    failures = new IOException(
                            "모드팩 복원을 완료하지 못했습니다. 백업을 확인해 주세요.");
                }
                failures.addSuppressed(e);
            }
        }
        return failures;
    }

    /** 트랜잭션 임시 파일과 폴더를 지우고, 실패하면 경고만 남깁니다. */
    private static void cleanup(final Path transaction, final List<Path> newFiles,
            final List<Backup> backups) {
        // The first deletion failure ends the loop. The transaction folder then holds files, and
        // its own deletion would also fail, so only a warning is printed.
        try {
            for (final Path path : newFiles) {
                Files.deleteIfExists(path);
            }
            for (final Backup backup : backups) {
                Files.deleteIfExists(backup.path());
            }
            Files.deleteIfExists(transaction);
        } catch (IOException e) {
            System.err.println("모드팩 임시 파일이 남았습니다: "
                    + transaction + " (" + e.getMessage() + ")");
        }
    }
}
