/*
 * Runs one pack update from start to finish. inspect() finds the running jar and the mods folder,
 * fetches and verifies the signed manifest, and reads the previous install receipt if one exists.
 * It also records which mod files the mods folder holds, then builds the install plan. download()
 * fetches every planned jar and config into a fresh session folder under staging, checks each
 * one's size and SHA-256, then hands the session to PackInstall.prepare. schedule() builds a
 * helper jar from the running jar's Pack classes and starts a separate JVM that runs PackSwap, and
 * discard() deletes the session. Calls must go inspect, download, schedule, because each step
 * reads fields the step before it set.
 */
package kr.zallenex.mod.client.update;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kr.zallenex.core.update.PackInstall;
import kr.zallenex.core.update.PackManifest;
import kr.zallenex.core.update.PackSwap;
import kr.zallenex.core.update.SelfUpdate;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.update.PackRelease;
import kr.zallenex.mod.update.RunningJar;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;

/** Owns one download/verify transaction for a pack update. */
final class PackUpdateJob {
	/**
	 * Path prefix inside the jar; schedule copies only class entries that start with this prefix
	 * followed by "Pack".
	 */
	private static final String CORE = "kr/zallenex/core/update/";
	private final String expectedRevision;
	private Path running, mods, session;
	private PackManifest wanted, previous;
	private PackInstall.Plan plan;
	private Map<String, String> installed;

	/**
	 * Running byte total across every fetch of this job, never reset; volatile so another thread
	 * can read it as progress.
	 */
	volatile long downloaded;
	/**
	 * Set from another thread; it is checked between steps and after every read chunk, and aborts
	 * the job with an IOException.
	 */
	volatile boolean cancelled;
	/**
	 * File name in the mods folder that inspect takes as the running jar in preview mode when
	 * RunningJar finds none.
	 */
	static final String PREVIEW_RUNNING = "utopia-preview.disabled";

	PackUpdateJob(String expectedRevision) {
		this.expectedRevision = expectedRevision;
	}

	/**
	 * Preview is only possible outside production and only with the utopia.updatePreview system
	 * property set to true.
	 */
	static boolean preview() {
		return !FMLEnvironment.production && Boolean.getBoolean("utopia.updatePreview");
	}

	PackInstall.Plan inspect() throws IOException {
		if (PackRelease.publicKey().isEmpty()) throw new IOException("이 설치본에 배포 서명 확인 키가 없습니다. 최신 모드팩을 직접 설치해 주세요.");
		// The running jar, else the preview path, else a failure; the path is made absolute and
		// normalized so the parent check below compares like with like.
		running = RunningJar.path().or(() -> preview() ? Optional.of(FMLPaths.MODSDIR.get().resolve(PREVIEW_RUNNING)) : Optional.empty())
				.orElseThrow(() -> new IOException("개발 실행에서는 업데이트할 수 없습니다.")).toAbsolutePath().normalize();
		mods = FMLPaths.MODSDIR.get().toAbsolutePath().normalize();
		// The plan and the swap work on the mods folder, so the running jar must sit directly
		// inside it, not in a subfolder.
		if (!mods.equals(running.getParent())) throw new IOException("Utopia 모드가 이 게임의 mods 폴더에 없습니다.");
		HttpURLConnection request = open(PackRelease.MANIFEST_ROUTE);
		try (var in = request.getInputStream()) {
			// Reads at most one byte past MAX_ENVELOPE_BYTES, so an over-long body arrives longer
			// than the limit instead of being cut down to exactly it.
			wanted = PackManifest.verify(in.readNBytes(PackManifest.MAX_ENVELOPE_BYTES + 1), PackRelease.publicKey());
		} finally {
			request.disconnect();
		}
		// A revision passed in from a server offer must match the manifest, so the job never
		// installs a release other than the one asked for.
		if (expectedRevision != null && !SelfUpdate.sameHash(wanted.revision(), expectedRevision))
			throw new IOException("서버가 요구하는 릴리스와 다운로드 페이지의 릴리스가 다릅니다.");
		Path receipt = PackRelease.staging().resolve("installed.pack");
		// With no receipt, previous stays null, as on a first install.
		if (Files.exists(receipt, LinkOption.NOFOLLOW_LINKS)) previous = PackRelease.read(receipt);
		installed = new HashMap<>();
		// Maps each mod id to the file name of its jar, but only for jars directly in the mods
		// folder; a jar holding several mods adds one entry per mod.
		for (IModInfo mod : ModList.get().getMods()) {
			var file = mod.getOwningFile().getFile().getFilePath();
			if (file != null && mods.equals(file.toAbsolutePath().normalize().getParent()))
				installed.put(mod.getModId(), file.getFileName().toString());
		}
		plan = PackInstall.plan(wanted, previous, mods, installed, runningName());
		return plan;
	}

	/**
	 * False whenever there is no receipt; true only when nothing is planned and the receipt's
	 * revision equals the manifest's.
	 */
	boolean alreadyCurrent() { return plan.isEmpty() && previous != null && previous.revision().equals(wanted.revision()); }
	String version() { return wanted.version(); }
	long sequence() { return wanted.sequence(); }

	void download() throws IOException {
		checkCancellation();
		Path staging = Files.createDirectories(PackRelease.staging());
		// A new folder named pack-... per download, so several sessions never share files.
		session = Files.createTempDirectory(staging, "pack-");
		try {
			// Each file is saved in the session as its SHA-256 plus the extension; configs are
			// fetched after jars.
			for (PackManifest.Entry entry : plan.downloads()) fetch(entry.sha256(), ".jar", entry.name(), entry.size());
			for (PackManifest.Config config : plan.configs()) fetch(config.sha256(), ".cfg", config.path(), config.size());
			checkCancellation();
			PackInstall.prepare(wanted, previous, mods, installed, runningName(), session, plan);
		} catch (IOException | RuntimeException e) {
			discard();
			throw e;
		}
	}

	private void fetch(String sha256, String extension, String label, long expectedSize) throws IOException {
		checkCancellation();
		HttpURLConnection request = open("/pack-update/files/" + sha256 + extension);
		MessageDigest digest = SelfUpdate.digest();
		long size = 0L;
		try (var in = request.getInputStream(); var out = Files.newOutputStream(session.resolve(sha256 + extension))) {
			// Content-Length is -1 when the server sends none, so the early size check runs only
			// when a length was advertised.
			long advertised = request.getContentLengthLong();
			if (advertised >= 0L && advertised != expectedSize)
				throw new IOException("파일 크기가 배포 목록과 다릅니다: " + label);
			byte[] bytes = new byte[64 * 1024];
			int n;
			while ((n = in.read(bytes)) != -1) {
				checkCancellation();
				size += n;
				// Checked before writing, so no chunk that would go past the listed size is
				// written to disk.
				if (size > expectedSize) throw new IOException("파일 크기가 배포 목록보다 큽니다: " + label);
				out.write(bytes, 0, n);
				digest.update(bytes, 0, n);
				downloaded += n;
			}
		} finally {
			request.disconnect();
		}
		// A short body or a hash mismatch fails here; the partial file is removed when download's
		// catch calls discard.
		if (size != expectedSize || !SelfUpdate.sameHash(SelfUpdate.hex(digest.digest()), sha256))
			throw new IOException("파일 검증 실패: " + label);
	}

	private static HttpURLConnection open(String route) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) PackRelease.url(route).toURL().openConnection();
		// Redirects are off, so a 3xx reply fails the 200 check below instead of being followed.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(8_000);
		connection.setReadTimeout(8_000);
		// Asks for an unencoded body so the byte count and hash apply to the exact file listed in
		// the manifest.
		connection.setRequestProperty("Accept-Encoding", "identity");
		try {
			// getResponseCode sends the request; on failure the connection is closed here, while
			// on success the caller must disconnect it.
			if (connection.getResponseCode() != 200)
				throw new IOException("배포 페이지가 요청한 파일을 보내지 않았습니다 (HTTP " + connection.getResponseCode() + ").");
			return connection;
		} catch (IOException e) {
			connection.disconnect();
			throw e;
		}
	}

	void schedule() throws IOException {
		if (preview()) throw new IOException("미리보기에서는 적용하지 않습니다. 화면 확인용입니다.");
		Path helper = session.resolve("helper.jar");
		// The helper classpath is a copy of the running jar's kr/zallenex/core/update/Pack*.class
		// entries; PackSwap and whatever it loads must match that pattern.
		try (ZipFile zip = new ZipFile(running.toFile()); JarOutputStream out = new JarOutputStream(Files.newOutputStream(helper))) {
			var entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				if (!name.startsWith(CORE + "Pack") || !name.endsWith(".class")) continue;
				out.putNextEntry(new ZipEntry(name));
				try (var in = zip.getInputStream(entry)) { in.transferTo(out); }
				out.closeEntry();
			}
		}
		// PackSwap receives this game's pid and its start time in epoch milliseconds, along with
		// the mods folder, session, public key and running jar name.
		ProcessHandle game = ProcessHandle.current();
		long start = game.info().startInstant().orElseThrow(() -> new IOException("게임 시작 시각을 확인할 수 없습니다.")).toEpochMilli();
		Path bin = Path.of(System.getProperty("java.home"), "bin");
		// Uses java.exe when it exists, as on Windows, and otherwise bin/java of the same runtime.
		Path javaExe = Files.isRegularFile(bin.resolve("java.exe")) ? bin.resolve("java.exe") : bin.resolve("java");
		// The child's output and errors are appended to update.log in staging; this method does
		// not wait for the child.
		new ProcessBuilder(javaExe.toString(), "-cp", helper.toString(), PackSwap.class.getName(), Long.toString(game.pid()),
				Long.toString(start), mods.toString(), session.toAbsolutePath().toString(), PackRelease.publicKey(), runningName())
				.redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(PackRelease.staging().resolve("update.log").toFile()))
				.start();
	}

	void discard() {
		if (session == null) return;
		// Reverse order deletes files before their folders, so each folder is empty when it is
		// deleted.
		try (Stream<Path> paths = Files.walk(session)) {
			for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
			session = null;
		} catch (IOException e) {
			Utopia.LOG.warn("[Utopia] 업데이트 임시 파일 정리 실패", e);
		}
	}

	private void checkCancellation() throws IOException {
		if (cancelled) throw new IOException("다운로드를 취소했습니다.");
	}

	private String runningName() {
		return running.getFileName().toString();
	}
}
