/*
 * Shows an in-game screen that walks the user through a modpack update while release notes load
 * beside it. Layout is computed in m_7856_ into shared geometry fields, which the button, scroll
 * and render methods all read. Update steps (inspect, download, schedule) run on daemon threads
 * through run. Their results come back through execute and are applied only while f_91080_ still
 * points at this screen. Each result moves the screen to a new Phase, and setPhase rebuilds the
 * footer buttons to match it. A separate thread fetches the release history, and selectNotes
 * matches it to the version the job reports once inspection finishes.
 */
package kr.zallenex.mod.client.update;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import kr.zallenex.core.update.PackInstall;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.update.PackRelease;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** In-game UI for Utopia modpack updates. */
public final class UpdateScreen extends Screen {
    /**
     * Phase decides which footer buttons buttons adds and which message renderUpdate draws; only
     * REVIEW shows the scrollable change list.
     */
    private enum Phase {
        /** Inspecting the update off-thread. */
        CHECKING,
        /** Update available; user decides. */
        REVIEW,
        /** Already on the latest build; nothing to do. */
        CURRENT,
        /** Downloading in the background. */
        DOWNLOADING,
        /** Downloaded; waiting for the user to install. */
        READY,
        /** Scheduling the install, then closing the client. */
        SCHEDULING,
        /** The last step failed. */
        FAILED
    }

    /**
     * A null notesState means loading has not started yet: m_7856_ calls loadNotes only while it
     * is null, so a later layout pass does not fetch again, even after FAILED.
     */
    private enum NotesState {
        LOADING,
        LOADED,
        FAILED
    }

    /**
     * One line of the change list, with the ARGB colour of the marker bar drawn at its left edge.
     */
    private record Row(Component text, int color) {}

    /**
     * Lets background steps throw checked exceptions, which run catches and turns into the FAILED
     * phase.
     */
    @FunctionalInterface
    private interface Work<T> {
        T run() throws Exception;
    }

    private static final ResourceLocation LOGO = new ResourceLocation("utopia", "textures/tablet/logo.png");
    private static final int PAD = 12;
    private static final int GAP = 10;
    /**
     * Height of one change-list row in pixels; visibleRows divides the list area by it, and the
     * scroll bar multiplies row counts by it.
     */
    private static final int ROW = 11;
    private static final int LOGO_SIZE = 18;
    private static final int HEAD_H = 18;

    private final Screen parent;
    private final String revision;
    /**
     * Created by inspect on the first layout pass and kept afterwards, so a resize mid-download
     * reuses the running job and its phase instead of restarting.
     */
    private PackUpdateJob job;
    private Phase phase = Phase.CHECKING;
    /**
     * Replaced by showPlan with an immutable copy; offset is the index of the first visible row.
     */
    private List<Row> changes = List.of();
    /**
     * Plan download size in bytes; 0 relabels the REVIEW primary button as prepare and makes the
     * progress ratio 0.
     */
    private long total;
    private int offset;
    private Component failure;

    // Release notes (shown in the left-hand column alongside the plan).
    private String releaseVersion;
    private NotesState notesState;
    private List<ReleaseNotes> allNotes = List.of();
    /**
     * Compared by identity in selectNotes; a different object forces a new notesView layout and
     * resets notesScroll.
     */
    private ReleaseNotes shownNotes;
    private ReleaseNotesView notesView;
    private int notesScroll;

    // Panel geometry, computed in init and reused while rendering.
    private int px,
            py,
            pw,
            ph;
    /**
     * Each column gets half the width left after both PADs and a double GAP; e.g. pw = 600 gives
     * lw = 278, rx = px + 310 and rw = 278. listTop is set not here but by renderUpdate every
     * frame, so visibleRows and the scroll handler use the last drawn value.
     */
    private int lx,
            lw,
            rx,
            rw,
            dividerY,
            contentTop,
            footerY,
            listTop;

    /**
     * revision is passed to the PackUpdateJob when inspection starts.
     */
    UpdateScreen(Screen parent, String revision) {
        super(text("title"));
        this.parent = parent;
        this.revision = revision;
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 600 by 340 with at least 8 px margin per side, centred; a 400 by
        // 300 screen gives pw = 384, ph = 284, px = 8, py = 8.
        pw = Math.min(f_96543_ - 16, 600);
        ph = Math.min(f_96544_ - 16, 340);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;

        dividerY = py + PAD + HEAD_H + 4;
        contentTop = dividerY + 1 + GAP;
        lx = px + PAD;
        lw = (pw - 2 * PAD - GAP * 2) / 2;
        rx = lx + lw + GAP * 2;
        rw = px + pw - PAD - rx;
        footerY = py + ph - PAD - 16;
        notesView = null; // re-layout at the new width on resize

        buttons();
        if (job == null) inspect();
        if (notesState == null) loadNotes();
    }

    private void inspect() {
        job = new PackUpdateJob(revision);
        setPhase(Phase.CHECKING);
        run(job::inspect, this::showPlan);
    }

    /** Pull the release history off-thread. */
    private void loadNotes() {
        notesState = NotesState.LOADING;
        // The worker posts its results through mc.execute, so allNotes and notesState are written
        // only by tasks run on that executor.
        var mc = f_96541_;
        var t = new Thread(
                () -> {
                    try {
                        var notes = ReleaseNotes.fetch();
                        mc.execute(() -> {
                            allNotes = notes;
                            notesState = NotesState.LOADED;
                            selectNotes();
                        });
                    } catch (Exception e) {
                        Utopia.LOG.warn("[Utopia] 업데이트 기록을 불러오지 못함: {}", e.toString());
                        // A failed fetch only marks the state; renderNotes then shows the
                        // notes_failed text.
                        mc.execute(() -> notesState = NotesState.FAILED);
                    }
                },
                "Utopia-ReleaseNotes");
        // Daemon, so a pending fetch does not keep the JVM running at exit.
        t.setDaemon(true);
        t.start();
    }

    /** Re-pick the notes to show; drops the layout when they change. Safe to call before layout. */
    private void selectNotes() {
        // releaseVersion stays null until showPlan runs, so an early call picks without a version;
        // showPlan calls this again once inspection ends.
        var next = ReleaseNotes.pick(allNotes, releaseVersion);
        if (next != shownNotes) {
            shownNotes = next;
            notesView = null;
            notesScroll = 0;
        }
    }

    private void showPlan(PackInstall.Plan plan) {
        var rows = new ArrayList<Row>();
        // Downloads come first; installs already in the download list are skipped so each file
        // appears once, and the rest use the local_row text.
        for (var entry : plan.downloads()) {
            rows.add(new Row(text("download_row", entry.name(), mb(entry.size())), 0xFF46A758));
        }
        for (var entry : plan.installs()) {
            if (!plan.downloads().contains(entry))
                rows.add(new Row(text("local_row", entry.name()), 0xFF8A93A8));
        }
        // A removal whose file name is also being installed is a replacement, not a removal,
        // so it is not listed again as removed.
        var installing = new HashSet<String>();
        // Lower-cased with Locale.ROOT so the match ignores case whatever the system locale;
        // Foo.JAR and foo.jar count as the same file.
        for (var entry : plan.installs()) installing.add(entry.name().toLowerCase(Locale.ROOT));
        var removedAny = false;
        for (var removal : plan.removals()) {
            if (installing.contains(removal.toLowerCase(Locale.ROOT))) continue;
            rows.add(new Row(text("remove_row", removal), 0xFFE5484D));
            removedAny = true;
        }
        // A single hint row follows the removals, and only when at least one removal was actually
        // listed.
        if (removedAny)
            rows.add(new Row(text("remove_hint"), 0xFFF2C94C));
        for (var config : plan.configs()) {
            rows.add(new Row(text("config_row", config.path(), mb(config.size())), 0xFF3E7BFA));
        }
        for (var removal : plan.configRemovals()) {
            rows.add(new Row(text("config_remove_row", removal), 0xFFE5484D));
        }
        changes = List.copyOf(rows);
        total = plan.downloadBytes();
        offset = 0;
        releaseVersion = job.version();
        selectNotes();
        // The job's alreadyCurrent flag picks CURRENT, which has only a back button, over REVIEW.
        setPhase(job.alreadyCurrent() ? Phase.CURRENT : Phase.REVIEW);
    }

    private void download() {
        setPhase(Phase.DOWNLOADING);
        run(
                () -> {
                    job.download();
                    // Work must return a value; the completion ignores it.
                    return null;
                },
                ignored -> setPhase(Phase.READY));
    }

    private void install() {
        setPhase(Phase.SCHEDULING);
        run(
                () -> {
                    job.schedule();
                    return null;
                },
                ignored -> f_96541_.m_91395_());
    }

    private <T> void run(Work<T> action, Consumer<T> complete) {
        var mc = f_96541_;
        var t = new Thread(
                () -> {
                    try {
                        var result = action.run();
                        mc.execute(() -> {
                            // Completions are dropped once another screen is showing; if that
                            // happened because the job was cancelled, the staged update is
                            // discarded instead of applied.
                            if (mc.f_91080_ == this) complete.accept(result);
                            else if (job.cancelled) discardAsync(); // user left before a ready update
                        });
                    } catch (Exception e) {
                        if (job.cancelled) return; // the user left; nothing to report
                        // Drop anything half-staged so a later attempt starts clean.
                        job.discard();
                        Utopia.LOG.warn("[Utopia] 모드팩 업데이트 실패", e);
                        mc.execute(() -> {
                            // The failure is shown only if this screen is still open; the job's
                            // discard above runs either way.
                            if (mc.f_91080_ == this) {
                                // Falls back to the exception's simple class name when it has no
                                // message.
                                failure = text("failed", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
                                setPhase(Phase.FAILED);
                            }
                        });
                    }
                },
                "Utopia-PackUpdate");
        t.setDaemon(true);
        t.start();
    }

    private void setPhase(Phase next) {
        phase = next;
        m_169413_(); // drop the previous phase's buttons
        buttons();
    }

    private void buttons() {
        switch (phase) {
            case REVIEW -> {
                secondary("utopia.update.later", this::m_7379_);
                // With nothing to download, the same action is labelled prepare rather than
                // download.
                primary(total == 0 ? "utopia.update.prepare" : "utopia.update.download", 0xFF46A758, this::download);
            }
            case READY -> {
                secondary("utopia.update.later", this::m_7379_);
                primary("utopia.update.install", 0xFF46A758, this::install);
            }
            case FAILED -> {
                secondary("utopia.update.later", this::m_7379_);
                // The page is offered only where the build's origin resolves.
                try {
                    // If PackRelease.url throws either exception, the FAILED footer keeps only the
                    // Later button.
                    var page = PackRelease.url("/");
                    primary("utopia.update.openPage", 0xFFF2C94C, () -> Util.m_137581_().m_137648_(page));
                } catch (IllegalArgumentException | IllegalStateException noOrigin) { }
            }
            case DOWNLOADING -> secondary("utopia.button.cancel", this::m_7379_);
            case CHECKING, CURRENT -> secondary("utopia.button.back", this::m_7379_);
            // No buttons while scheduling, and m_7379_ also does nothing in this phase, so the
            // install cannot be left from this screen.
            case SCHEDULING -> {}
        }
    }

    private void secondary(String key, Runnable action) {
        // Sits at the left edge of the right column, 90 px wide or just under half the column,
        // whichever is smaller.
        m_142416_(
                new UtopiaButton(rx, footerY, Math.min(90, rw / 2 - 4), 16, Component.m_237115_(key), action));
    }

    private void primary(String key, int accent, Runnable action) {
        // Right-aligned in the right column, up to 130 px; rw = 278 gives w = min(130, 135) = 130.
        int w = Math.min(130, rw / 2 - 4);
        m_142416_(
                new UtopiaButton(
                        rx + rw - w, footerY, w, 16, Component.m_237115_(key), action, accent));
    }

    @Override
    public void m_7379_() {
        if (phase != Phase.SCHEDULING) f_96541_.m_91152_(parent);
    }

    @Override
    public void m_7861_() {
        // Nothing to cancel before a job exists, and a scheduled install is left to finish.
        if (job == null || phase == Phase.SCHEDULING) return;
        job.cancelled = true;
        // Only READY discards here; work still running sees cancelled in run and either discards
        // on completion or stays silent on failure.
        if (phase == Phase.READY) discardAsync();
    }

    /** Drop a staged-but-unused update off the render thread. */
    private void discardAsync() {
        // Reads job when started, so both callers reach this only after inspect has created it.
        var t = new Thread(job::discard, "Utopia-PackCleanup");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // The wheel over the notes column scrolls 30 px per notch, up to the content height minus
        // the visible height.
        if (x >= lx && x < lx + lw && y >= contentTop && y < notesBottom() && notesView != null) {
            notesScroll = clamp(notesScroll - (int) Math.signum(delta) * 10 * 3, notesView.height - notesViewHeight());
            return true;
        }
        // The change list scrolls 3 rows per notch, only in REVIEW and only when it has more rows
        // than fit.
        if (phase == Phase.REVIEW && x >= rx && x < rx + rw && changes.size() > visibleRows()) {
            offset = clamp(offset - (int) Math.signum(delta) * 3, changes.size() - visibleRows());
            return true;
        }
        return super.m_6050_(x, y, delta);
    }

    private static int clamp(int value, int max) {
        // Bounds value to [0, max], treating a negative max as 0: clamp(50, -10) = 0 and clamp(50,
        // 30) = 30.
        return Math.max(0, Math.min(Math.max(0, max), value));
    }

    private int notesBottom() {
        return py + ph - PAD;
    }

    private int notesViewHeight() {
        return notesBottom() - contentTop;
    }

    private int listBottom() {
        return footerY - 6;
    }

    private int visibleRows() {
        // Never fewer than one row; a list area of 112 px gives (112 - 2) / 11 = 10 rows.
        return Math.max(1, (listBottom() - listTop - 2) / ROW);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // A null f_91073_ selects a plain vertical gradient; otherwise the shared backdrop is
        // drawn.
        if (f_96541_.f_91073_ == null) g.m_280024_(0, 0, f_96543_, f_96544_, 0xFF0B1020, 0xFF161E33);
        else ScreenBackdrop.draw(this, g);

        Panel.draw(g, px, py, pw, ph);
        renderHead(g);
        // The divider lies one GAP left of rx, the middle of the double gap between the columns.
        g.m_280509_(rx - GAP, contentTop, rx - GAP + 1, py + ph - PAD, 0xFF2E3A5C);
        renderNotes(g);
        Component tooltip = renderUpdate(g, mouseX, mouseY);

        super.m_88315_(g, mouseX, mouseY, partialTick); // buttons
        if (tooltip != null)
            g.m_280245_(f_96547_, f_96547_.m_92923_(UtopiaText.small(tooltip), Math.max(120, f_96543_ / 2)), mouseX, mouseY);
    }

    private void renderHead(GuiGraphics g) {
        int x = px + PAD;
        int top = py + PAD;
        RenderSystem.enableBlend();
        // The whole 256 by 256 texture is scaled down to a LOGO_SIZE square, with blending on for
        // its alpha.
        g.m_280411_(LOGO, x, top, LOGO_SIZE, LOGO_SIZE, 0, 0, 256, 256, 256, 256);
        RenderSystem.disableBlend();

        var brand = UtopiaText.ui(Component.m_237113_("UTOPIA").m_130938_(s -> s.m_131136_(true)));
        int bx = x + LOGO_SIZE + 6;
        g.m_280614_(f_96547_, brand, bx, top + 6, 0xFFF2C94C, false);
        var sub = shownNotes == null
                ? text("notes_title")
                : text("notes_version", shownNotes.version(), shownNotes.date());
        // The subtitle starts 8 px after the brand text's measured width.
        g.m_280614_(f_96547_, UtopiaText.small(sub), bx + f_96547_.m_92852_(brand) + 8, top + 8, 0xFF8A93A8, false);
        g.m_280509_(px + PAD, dividerY, px + pw - PAD, dividerY + 1, 0xFF2E3A5C);
    }

    private void renderNotes(GuiGraphics g) {
        if (notesState == NotesState.LOADED && shownNotes != null) {
            int viewW = lw - 6; // leave room for the scroll bar
            // Built once per notes selection and width; selectNotes and m_7856_ null it to force a
            // rebuild.
            if (notesView == null) notesView = ReleaseNotesView.layout(f_96547_, shownNotes, viewW);
            int viewH = notesViewHeight();
            // Clamped again every frame because the notes or panel height may have changed since
            // the last wheel event.
            notesScroll = clamp(notesScroll, notesView.height - viewH);
            g.m_280588_(lx, contentTop, lx + lw, contentTop + viewH);
            notesView.draw(g, f_96547_, lx, contentTop, notesScroll, viewH);
            g.m_280618_();
            scrollbar(g, lx + lw - 2, contentTop, viewH, notesView.height, notesScroll);
            return;
        }
        // LOADED with no shownNotes means pick found nothing for this release.
        var msg = notesState == NotesState.FAILED
                ? text("notes_failed")
                : notesState == NotesState.LOADED ? text("notes_none") : text("notes_loading");
        drawWrapped(g, msg, lx, contentTop, lw, 0xFF8A93A8);
    }

    /** Returns a tooltip (full untruncated row text) for a row the mouse is hovering, if any. */
    private Component renderUpdate(GuiGraphics g, int mouseX, int mouseY) {
        int y = contentTop;
        switch (phase) {
            case CHECKING -> drawWrapped(g, text("checking"), rx, y, rw, 0xFF8A93A8);
            case CURRENT -> drawWrapped(g, text("current"), rx, y, rw, 0xFFE8ECF5);
            case REVIEW -> {
                // drawWrapped returns the y below its last line, so each block stacks under the
                // previous one.
                y = drawWrapped(g, text("size", mb(total)), rx, y, rw, 0xFFF2C94C);
                y = drawWrapped(g, text("review"), rx, y + 2, rw, 0xFF8A93A8);
            }
            case DOWNLOADING -> {
                y = drawWrapped(g, text("downloading", mb(job.downloaded), mb(total)), rx, y, rw, 0xFFE8ECF5);
                // total <= 0 gives a ratio of 0, avoiding division by zero; progress clamps any
                // ratio above 1.
                progress(g, rx, y + 4, rw, total <= 0 ? 0 : (float) job.downloaded / total);
                return null;
            }
            case READY -> drawWrapped(g, text("ready"), rx, y, rw, 0xFFE8ECF5);
            case SCHEDULING -> drawWrapped(g, text("scheduling"), rx, y, rw, 0xFF8A93A8);
            case FAILED -> drawWrapped(g, failure, rx, y, rw, 0xFFE5484D);
        }
        if (phase != Phase.REVIEW) return null;

        // listTop depends on how many lines the REVIEW text wrapped to, so it is recomputed before
        // offset is clamped again.
        listTop = y + 6;
        offset = clamp(offset, changes.size() - visibleRows());
        int bottom = listBottom();
        g.m_280509_(rx, listTop, rx + rw, bottom, 0x40000000);
        if (changes.isEmpty()) {
            drawWrapped(g, text("no_files"), rx + 6, listTop + 3, rw - 12, 0xFF8A93A8);
            return null;
        }
        Component tooltip = null;
        int textW = rw - 18;
        // Draws rows offset to offset + visibleRows - 1; with 25 rows, 10 visible and offset 15,
        // rows 15 to 24 show.
        for (int i = offset; i < Math.min(changes.size(), offset + visibleRows()); i++) {
            var row = changes.get(i);
            int ry = listTop + 1 + (i - offset) * ROW;
            // Even rows get a faint stripe to separate them.
            if ((i & 1) == 0) g.m_280509_(rx, ry, rx + rw - 4, ry + ROW, 0x18FFFFFF);
            g.m_280509_(rx + 2, ry + 2, rx + 4, ry + ROW - 2, row.color());

            Component label = UtopiaText.small(row.text());
            // An overlong label is cut to leave room for the ellipsis width; only such cut rows
            // offer a hover tooltip.
            if (f_96547_.m_92852_(label) > textW) {
                String cut = f_96547_.m_92854_(
                                label, textW - f_96547_.m_92852_(UtopiaText.small(Component.m_237113_("…"))))
                        .getString();
                label = UtopiaText.small(Component.m_237113_(cut + "…"));
                if (mouseX >= rx && mouseX < rx + rw && mouseY >= ry && mouseY < ry + ROW) tooltip = row.text();
            }
            g.m_280614_(f_96547_, label, rx + 8, ry + 4, 0xFFE8ECF5, false);
        }
        // The scroll bar works in pixels, so the row count and offset are multiplied by ROW.
        scrollbar(g, rx + rw - 2, listTop, bottom - listTop, changes.size() * ROW, offset * ROW);
        return tooltip;
    }

    private int drawWrapped(GuiGraphics g, Component text, int x, int y, int w, int color) {
        for (var line : f_96547_.m_92923_(UtopiaText.small(text), w)) {
            // Each wrapped line takes 10 px, with its text 3 px below the top of its slot.
            g.m_280649_(f_96547_, line, x, y + 3, color, false);
            y += 10;
        }
        return y;
    }

    private static void scrollbar(GuiGraphics g, int x, int top, int viewH, int contentH, int scroll) {
        if (contentH <= viewH || viewH <= 0) return;
        g.m_280509_(x, top, x + 2, top + viewH, 0x30FFFFFF);
        // The thumb is sized to the visible share, at least 12 px; viewH 100 and contentH 400 give
        // 25 px, and scroll 150 of 300 puts its top 37 px down.
        int thumb = Math.max(12, viewH * viewH / contentH);
        // The long cast keeps the product from overflowing int before the division.
        int ty = top + (int) ((long) (viewH - thumb) * scroll / Math.max(1, contentH - viewH));
        g.m_280509_(x, ty, x + 2, ty + thumb, 0xFFF2C94C);
    }

    private void progress(GuiGraphics g, int x, int y, int w, float ratio) {
        ratio = Math.max(0f, Math.min(1f, ratio));
        g.m_280509_(x, y, x + w, y + 5, 0x60000000);
        g.m_280509_(x, y, x + Math.round(w * ratio), y + 5, 0xFFF2C94C);
        var pct = UtopiaText.small(Component.m_237113_(Math.round(ratio * 100) + "%"));
        g.m_280614_(f_96547_, pct, x + w - f_96547_.m_92852_(pct), y + 7 + 3, 0xFF8A93A8, false);
    }

    private static String mb(long bytes) {
        // Decimal megabytes (10^6 bytes) with two places and a dot separator whatever the locale;
        // 1,536,000 bytes shows as 1.54 MB.
        return String.format(Locale.ROOT, "%.2f MB", bytes / 1_000_000.0);
    }

    static Component text(String key, Object... args) {
        // Every key gets the utopia.update. prefix, so text("title") resolves utopia.update.title.
        return Component.m_237110_("utopia.update." + key, args);
    }
}
