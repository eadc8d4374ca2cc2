/*
 * Drives a client-side bank counter with savings, loan and credit tabs, kept in step with the
 * server through BankPackets. User actions go through send, which marks the screen as waiting and
 * posts an Action. receive applies the Data or Failure reply, clears waiting and calls
 * buildButtons, which recreates the widgets from the current snapshot and flags. The m_88315_
 * override draws from that state, and the m_86600_ override polls loans on the loan tab and
 * refreshes savings once a deposit has matured. Deposits and loans pass through a ConfirmScreen
 * first, and collateral is chosen in BankCollateralScreen, which calls buildButtons back when
 * done.
 */
package kr.zallenex.mod.client.bank;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntUnaryOperator;
import java.util.function.LongUnaryOperator;

import kr.zallenex.core.bank.BankRules;
import kr.zallenex.core.land.ParcelRef;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.core.time.WorldTime;
import kr.zallenex.mod.bank.BankTimeText;
import kr.zallenex.mod.client.ui.AmountInput;
import kr.zallenex.mod.client.ui.ConfirmScreen;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.net.BankPackets;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.NotifyPacket;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/**
 * Main bank counter. The header and action row stay in place; exactly one
 * selected action expands and reserves vertical space.
 */
public final class BankScreen extends Screen implements ClientNet.DataReceiver {
	/**
	 * PAD is the inner margin and TAB_WIDTH the width of the left tab column. PANEL_HEIGHT is the
	 * requested height handed to Panel.appHeight. POLL_INTERVAL counts calls of the m_86600_
	 * override between background requests.
	 */
	private static final int PAD = 12,TAB_WIDTH = 54,PANEL_HEIGHT = 236,POLL_INTERVAL = 100;
	/**
	 * data is the last full snapshot and stays null until the first Data reply arrives. pollTicks
	 * is one counter shared by loan polling and savings refresh. creditTab is checked before
	 * loanTab, and with both false the savings tab is shown. term indexes data.terms() and is
	 * always wrapped with floorMod before use. receivedAt is the local time at which data arrived.
	 */
	private final Screen parent;private BankPackets.Data data;private int pollTicks;private boolean loanTab,creditTab,
		withdrawing;private int term;private long receivedAt;
	/**
	 * waiting is true from send until a Data or Failure reply; it disables controls and blocks
	 * further sends. collateral holds the selected parcel ids in insertion order, and this same
	 * set instance is passed to BankCollateralScreen.
	 */
	private boolean waiting,ratesNeedRefresh;private final Set<Long> collateral = new LinkedHashSet<>();
	/**
	 * borrowing only matters when loans exist, as borrowMode shows. loanIndex is incremented
	 * without bound and wrapped in currentLoan. amount and submit are null whenever the current
	 * view has no amount form.
	 */
	private boolean borrowing;private int loanIndex;private AmountInput amount;private UtopiaButton submit;
	/**
	 * Translation key of the last reply. Empty means no message, and a key ending in "_ok" counts
	 * as success.
	 */
	private String resultKey = "";
	/**
	 * Layout values, all computed in the m_7856_ override and read by buildButtons and every
	 * render helper.
	 */
	private int panelX,panelY,panelWidth,panelHeight,contentX,contentWidth,right;

	public BankScreen(final Screen parent) {
		super(Component.m_237115_("utopia.app.bank"));
		this.parent = parent;
	}

	/**
	 * Computes the layout, rebuilds the widgets, then requests the first snapshot. The guard
	 * prevents a second REFRESH when this runs again after data has arrived or while a request is
	 * pending.
	 */
	@Override
	protected void m_7856_() {
		// The panel is at most 350 wide and at least 20 narrower than f_96543_, before
		// Panel.appWidth adjusts it.
		this.panelWidth = Panel.appWidth(this,Math.min(350,this.f_96543_ - 20));
		this.panelHeight = Panel.appHeight(this,PANEL_HEIGHT);
		this.panelX = (this.f_96543_ - this.panelWidth) / 2;
		this.panelY = (this.f_96544_ - this.panelHeight) / 2;this.right = this.panelX + this.panelWidth - PAD;
		// Content starts 16 px past the tab column. The divider is drawn at contentX - 8, inside
		// that gap.
		this.contentX = this.panelX + PAD + TAB_WIDTH + 16;this.contentWidth = this.right - this.contentX;
		// Must come after the lines above, since every widget position is derived from these
		// fields.
		buildButtons();
		// First open: fetch the initial view.
		if(data == null && !waiting) {
			send(BankPackets.Op.REFRESH,0L);
		}
	}

	/**
	 * The one place widgets are created, called after every state change. It rebuilds the whole
	 * set, carrying typed text over through entered. The repay form caps its amount at the smaller
	 * of wallet and loan balance. Its action builds the REPAY Action from amount.value() when
	 * pressed, not when built.
	 */
	private void buildButtons() {
		// Read before amount is dropped. Because resetForm nulls amount first, its rebuild starts
		// with an empty field.
		final String entered = amount == null ? "" : amount.field().m_94155_();
		// amount and submit are cleared so that updateSubmit and the render helpers see no form
		// unless this pass adds one.
		m_169413_();m_7522_(null);amount = null;submit = null;
		final int left = this.panelX + PAD;
		button(left,this.panelY + 10,TAB_WIDTH,"utopia.button.back",this::m_7379_);
		// Each tab button is disabled while its own tab is selected and while waiting. Since
		// openCredit clears loanTab and changeTab clears creditTab, exactly one tab appears
		// selected.
		button(left,this.panelY + 44,TAB_WIDTH,"utopia.bank.tab.savings",() -> changeTab(false)).f_93623_ =
			(loanTab || creditTab) && !waiting;
		button(left,this.panelY + 64,TAB_WIDTH,"utopia.bank.tab.loan",() -> changeTab(true)).f_93623_ =
			(!loanTab || creditTab) && !waiting;
		button(left,this.panelY + 84,TAB_WIDTH,"utopia.bank.tab.credit",this::openCredit).f_93623_ =
			!creditTab && !waiting;
		// Without a snapshot only navigation exists. Retry appears only after a Failure has set
		// resultKey and no request is pending.
		if(data == null) {
			if(!resultKey.isEmpty() && !waiting) {
				button(this.contentX,this.panelY + 68,58,"utopia.bank.retry",
					() -> send(BankPackets.Op.REFRESH,0L));
			}
			return;
		}
		button(left,bottom(),TAB_WIDTH,"utopia.bank.refresh",
			() -> send(BankPackets.Op.REFRESH,0L)).f_93623_ = !waiting;
		// The credit tab is display-only, so it adds no controls after Refresh.
		if(this.creditTab) {
			return;
		}if(!this.loanTab) {
			// The two savings actions share the width with a 4 px gap. For example, contentWidth
			// 200 gives two buttons of 98.
			final int operationWidth = (this.contentWidth - 4) / 2;
			// Whichever action is current is the disabled one, so the pair doubles as a selector.
			// The render pass also underlines it.
			button(this.contentX,this.panelY + 97,operationWidth,"utopia.bank.term.new",
				() -> changeSavingsAction(false)).f_93623_ = this.withdrawing && !waiting;
			this.m_142416_(new UtopiaButton(this.contentX + operationWidth + 4,this.panelY + 97,operationWidth,16,
				Component.m_237110_("utopia.bank.term.mine",this.data.deposits().size(),this.data.maxOpen()),
				() -> changeSavingsAction(true))).f_93623_ = !this.withdrawing && !waiting;
			// Term buttons and the amount field exist only in new-deposit mode and only when
			// offers exist.
			if(!this.withdrawing && !data.terms().isEmpty()) {
				// Wrapping keeps term valid if a newer snapshot has fewer offers. For example,
				// term 3 with two offers becomes 1.
				term = Math.floorMod(term,data.terms().size());final int count = data.terms().size();
				// Buttons split the width after 3 px gaps. For example, width 200 with three terms
				// gives (200 - 6) / 3 = 64 each.
				final int tw = (contentWidth - 3 * (count - 1)) / count;
				for(int i = 0;i < count;i++) {
					final int idx = i;
					final UtopiaButton termButton = new UtopiaButton(this.contentX + i * (tw + 3),this.panelY + 117,tw,16,
						termLabel(this.data.terms().get(i).minutes()),() -> {term = idx;buildButtons();});
					this.m_142416_(termButton);termButton.f_93623_ = this.term != i && !waiting;
				}addAmount(entered,this.panelY + 148,this.data.depositRoom(),"utopia.bank.deposit",this::confirmDeposit);
			}
		}else{if(!data.loans().isEmpty() && data.canBorrow()) {
			// The Repay/Borrow toggle appears only when there are loans to repay and borrowing is
			// allowed. Otherwise borrowMode fixes the mode.
			final int half = (this.contentWidth - 4) / 2;
			button(this.contentX,this.panelY + 66,half,"utopia.bank.loan.mode.repay",
				() -> {this.borrowing = false;resetForm();}).f_93623_ = borrowMode() && !waiting;
			button(this.contentX + half + 4,this.panelY + 66,half,"utopia.bank.loan.mode.borrow",
				() -> {this.borrowing = true;resetForm();}).f_93623_ = !borrowMode() && !waiting;
		}if(borrowMode()) {
			// The label shows how many parcels are chosen and their summed value from chosenValue.
			final Component selected = collateral.isEmpty() ? Component.m_237115_("utopia.bank.collateral.pick")
				: Component.m_237110_("utopia.bank.collateral.chosen",collateral.size(),won(chosenValue()));
			this.m_142416_(new UtopiaButton(this.contentX,this.panelY + 86,this.contentWidth,16,
				trimButton(selected),this::pickCollateral)).f_93623_ = !waiting;
			// The limit depends on the selection, so this is rebuilt through the buildButtons
			// callback after picking. A negative limit is clamped to 0 in addAmount.
			addAmount(entered,this.panelY + 137,this.data.limitFor(this.collateral),"utopia.bank.borrow",
				this::confirmBorrow);
		}else{final BankPackets.LoanView loan = currentLoan();if(loan != null) {
			// With several loans, one button cycles through them.
			if(this.data.loans().size() > 1) {
				// The label shows the loan id and its 1-based position. Pressing it moves to the
				// next loan and clears the amount.
				this.m_142416_(new UtopiaButton(this.contentX,this.panelY + 86,this.contentWidth,16,
					trimButton(Component.m_237110_("utopia.bank.loan.pick_loan",loan.id(),
					this.loanIndex + 1,this.data.loans().size())),
					() -> {this.loanIndex++;resetForm();})).f_93623_ = !waiting;
			}addAmount(entered,this.panelY + 132,Math.min(this.data.wallet(),loan.balance()),
				"utopia.bank.repay",() -> send(new BankPackets.Action(BankPackets.Op.REPAY,
				this.amount.value(),List.of(),loan.id(),null)));
		}}}updateSubmit();
	}

	/**
	 * Y of the bottom button row. The status line sits 11 px above it and notes sit 22 px above
	 * it.
	 */
	private int bottom() {
		return this.panelY + this.panelHeight - 28;
	}

	/**
	 * With no loans and borrowing allowed, the screen is always in borrow mode. Without canBorrow
	 * it stays in repay mode even with no loans, and renderLoan then shows the empty or disabled
	 * message.
	 */
	private boolean borrowMode() {
		return this.data != null && this.data.canBorrow() && (this.borrowing || this.data.loans().isEmpty());
	}

	/**
	 * Writes the wrapped index back so the counter stays in range. For example, index 3 with three
	 * loans becomes 0. Returns null without data or without loans.
	 */
	private BankPackets.LoanView currentLoan() {
		if(this.data == null || this.data.loans().isEmpty()) {
			return null;
		}this.loanIndex = Math.floorMod(this.loanIndex,this.data.loans().size());
		return this.data.loans().get(this.loanIndex);
	}

	/**
	 * Every text button is 16 px tall. The button is returned so the caller can set f_93623_.
	 */
	private UtopiaButton button(final int x,final int y,final int width,final String key,final Runnable action) {
		return this.m_142416_(new UtopiaButton(x,y,width,16,Component.m_237115_(key),action));
	}

	/**
	 * Creates the amount field with a non-negative maximum and restores the typed text, then adds
	 * the submit button 76 wide at the bottom right. If restoring the text triggers the change
	 * callback, updateSubmit returns early because submit is still null. The final updateSubmit in
	 * buildButtons then sets its state.
	 */
	private void addAmount(final String entered,final int y,final long max,final String key,final Runnable action) {
		this.amount = new AmountInput(this.contentX,y,this.contentWidth,Math.max(0L,max),ignored -> updateSubmit());
		this.amount.field().m_94144_(entered);for(final AbstractWidget widget : this.amount.widgets()) {
			// The field widgets are disabled along with the buttons while a request is pending.
			widget.f_93623_ = !this.waiting;m_142416_(widget);
		}this.submit = button(this.right - 76,bottom(),76,key,action);
	}

	/**
	 * Submit needs no pending request, a valid amount, and a tab-specific rule. Borrowing needs at
	 * least one parcel. Repaying needs a loan whose foreclosureTick is still ahead of worldTick.
	 * Depositing needs fewer open deposits than maxOpen.
	 */
	private void updateSubmit() {
		if(this.submit == null || this.amount == null || this.data == null) {
			return;
		}final BankPackets.LoanView loan = currentLoan();
		final boolean allowed = this.loanTab ? borrowMode() ? !this.collateral.isEmpty() : loan != null &&
			this.data.worldTick() < loan.foreclosureTick() : this.data.deposits().size() < this.data.maxOpen();
		this.submit.f_93623_ = !this.waiting && this.amount.valid() && allowed;
	}

	/**
	 * Switching between savings and loans always leaves the credit tab and clears the form and
	 * message.
	 */
	private void changeTab(final boolean value) {
		this.loanTab = value;this.creditTab = false;resetForm();
	}

	private void openCredit() {
		this.creditTab = true;this.loanTab = false;resetForm();
	}

	private void changeSavingsAction(final boolean value) {
		this.withdrawing = value;resetForm();
	}

	/**
	 * amount is nulled before buildButtons, so the rebuilt form starts empty rather than keeping
	 * the typed text.
	 */
	private void resetForm() {
		this.amount = null;this.resultKey = "";buildButtons();
	}

	/**
	 * Opens the picker with this screen as parent and the live collateral set. buildButtons is the
	 * callback, so the label and limit refresh afterwards.
	 */
	private void pickCollateral() {
		this.f_96541_.m_91152_(new BankCollateralScreen(this,this.data.available(),this.collateral,
			this.data.maxChunksPerLoan(),this.data.loanToValueBps(),this.data.creditLine(),this::buildButtons));
	}

	/**
	 * Sums the values of available pledges whose parcel id is selected. Ids missing from
	 * available() add nothing.
	 */
	private long chosenValue() {
		long sum = 0L;for(final BankPackets.PledgeView pledge : this.data.available()) {
			if(this.collateral.contains(pledge.parcel().id())) {
				sum += pledge.value();
			}
		}return sum;
	}

	/**
	 * Names the first parcel and counts the rest. For example, three parcels give the first label
	 * with 2 more, and an empty list gives "-".
	 */
	private Component collateralLabel(final List<ParcelRef> keys) {
		if(keys.isEmpty()) {
			return Component.m_237113_("-");
		}final Component first = landLabel(keys.get(0));
		return keys.size() == 1 ? first :
			Component.m_237110_("utopia.bank.collateral.more",first,keys.size() - 1);
	}

	/**
	 * Snapshots the amount and collateral now, so later edits cannot change what the confirm
	 * button sends. List.copyOf fixes the order of the ids. The quote carries the rate, term and
	 * grace shown on screen, and the fee and total shown come from BankRules applied to that same
	 * rate.
	 */
	private void confirmBorrow() {
		final long principal = this.amount.value();final List<Long> land = List.copyOf(this.collateral);
		final List<ParcelRef> chosen = this.data.available().stream()
			.filter(pledge -> this.collateral.contains(pledge.parcel().id())).map(BankPackets.PledgeView::parcel).toList();
		// Quote the rates shown on this screen with the request.
		final BankPackets.LoanQuote quote = new BankPackets.LoanQuote(this.data.loanRateBps(),
			this.data.termTicks(),this.data.graceTicks());
		final long fee = BankRules.loanFee(principal,quote.rateBps());
		final long total = BankRules.loanTotal(principal,quote.rateBps());
		this.f_96541_.m_91152_(new ConfirmScreen(this,Component.m_237115_("utopia.bank.confirm.title"),
			List.of(
			Component.m_237110_("utopia.bank.collateral.current",collateralLabel(chosen)),
			Component.m_237110_("utopia.bank.confirm.amounts",won(principal),won(fee)),
			Component.m_237110_("utopia.bank.confirm.total",won(total)),
			Component.m_237110_("utopia.bank.loan.terms",rate(quote.rateBps()),
			BankTimeText.duration(quote.termTicks()),BankTimeText.duration(quote.graceTicks())),
			Component.m_237115_("utopia.bank.confirm.foreclosure")),
			Component.m_237115_("utopia.bank.borrow"),
			() -> send(new BankPackets.Action(BankPackets.Op.BORROW,principal,land,0L,quote))));
	}

	/**
	 * The offer and the index sent with DEPOSIT are both wrapped with floorMod, so they always
	 * refer to the same offer the confirm text describes.
	 */
	private void confirmDeposit() {
		final long principal = this.amount.value();final BankPackets.TermOffer offer =
			this.data.terms().get(Math.floorMod(this.term,this.data.terms().size()));
		final int chosen = Math.floorMod(this.term,this.data.terms().size());
		this.f_96541_.m_91152_(new ConfirmScreen(this,Component.m_237115_("utopia.bank.term.confirm.title"),
			List.of(
			Component.m_237110_("utopia.bank.term.confirm.amount",won(principal),termLabel(offer.minutes())),
			Component.m_237110_("utopia.bank.term.confirm.interest",ppm(offer.ratePpm()),
			won(offer.interestOn(principal))),
			Component.m_237115_("utopia.bank.term.confirm.locked")),
			Component.m_237115_("utopia.bank.deposit"),
			() -> send(new BankPackets.Action(BankPackets.Op.DEPOSIT,principal,List.of(),0L,null,chosen))));
	}

	/** Minutes as the largest round unit: 7200 -> "5 days". */
	static Component termLabel(final int minutes) {
		// Checks days before hours, so 1440 becomes 1 day and not 24 hours. 120 gives 2 hours, 90
		// gives 90 minutes, and 0 gives 0 days.
		if(minutes % 1440 == 0) {
			return Component.m_237110_("utopia.bank.term.days",minutes / 1440);
		}if(minutes % 60 == 0) {
			return Component.m_237110_("utopia.bank.term.hours",minutes / 60);
		}return Component.m_237110_("utopia.bank.term.minutes",minutes);
	}

	/** Time left until maturity, rounded up to whole minutes. */
	static Component remaining(final long millis) {
		// For example, 3,600,001 ms rounds up to 61 minutes and is shown as 1 hour 1 minute. 5000
		// minutes shows as 3 days 11 hours, dropping the minutes. Zero or less reads as due now.
		if(millis <= 0) {
			return Component.m_237115_("utopia.bank.term.due_now");
		}final long minutes = (millis + 59_999) / 60_000;
		final long days = minutes / 1440,hours = minutes % 1440 / 60,mins = minutes % 60;
		if(days > 0) {
			return Component.m_237110_("utopia.bank.term.left_dh",days,hours);
		}if(hours > 0) {
			return Component.m_237110_("utopia.bank.term.left_hm",hours,mins);
		}return Component.m_237110_("utopia.bank.term.left_m",mins);
	}

	/** Server wall-clock time now, estimated from the snapshot and local elapsed time. */
	private long serverNow() {
		// For example, with nowMs 1,000,000 and data received 2 s ago this gives 1,002,000. It is
		// only meaningful once data is set.
		return this.data.nowMs() + (System.currentTimeMillis() - this.receivedAt);
	}

	/**
	 * Scales by four decimal places, so 12500 ppm shows as "1.25%" and 10000 ppm shows as "1%".
	 */
	private static String ppm(final int ppm) {
		return BigDecimal.valueOf(ppm,4).stripTrailingZeros().toPlainString() + "%";
	}

	/**
	 * Shorthand for actions that carry no collateral, loan id or quote.
	 */
	private void send(final BankPackets.Op operation,final long value) {
		send(new BankPackets.Action(operation,value,List.of(),0L,null));
	}

	/**
	 * Nothing is sent while a request is pending, and any operation except REFRESH needs a
	 * positive amount. Controls are rebuilt disabled before the packet goes out. Background polls
	 * skip this method, so they never set waiting.
	 */
	private void send(final BankPackets.Action action) {
		if(waiting || action.op() != BankPackets.Op.REFRESH && action.amount() <= 0L) {
			return;
		}this.waiting = true;this.resultKey = "";buildButtons();UtopiaNet.sendToServer(action);
	}

	/**
	 * A rates notice only requests a new view. A POLL reply updates loans quietly. Any other Data
	 * reply replaces the snapshot and ends the wait, and a Failure ends the wait with its message.
	 * The final refreshPublishedRates sends a deferred refresh once waiting has cleared.
	 */
	@Override
	public void receive(final Object packet) {
		if(packet instanceof NotifyPacket notice && notice.kind().equals("bank.rates")) {
			// A push can arrive while a request is pending. Coalesce it until the reply
			// has been applied, then request one fresh view.
			this.ratesNeedRefresh = true;refreshPublishedRates();return;
		}if(packet instanceof BankPackets.Data data) {
			// POLL replies never cleared waiting because polls never set it.
			if(data.op() == BankPackets.Op.POLL) {
				updateLoan(data);return;
			}this.data = data;this.receivedAt = System.currentTimeMillis();this.pollTicks = 0;
			this.waiting = false;this.resultKey = data.resultKey();
			// Keeps only selected ids that also appear in the new data.collateral().
			this.collateral.retainAll(data.collateral());
			// After a successful loan the selection is cleared and the screen falls back to repay
			// mode when loans exist.
			if(succeeded() && data.op() == BankPackets.Op.BORROW) {
				this.collateral.clear();this.borrowing = false;
			}if(succeeded()) {
				// Success clears the typed amount. A failure keeps it so it can be corrected.
				this.amount = null;
			}buildButtons();
		}else if(packet instanceof BankPackets.Failure failure) {
			// Failed background polls are ignored.
			if(failure.op() == BankPackets.Op.POLL) {
				return;
			}this.waiting = false;this.resultKey = failure.resultKey();buildButtons();
		}refreshPublishedRates();
	}

	/**
	 * Applies only on the loan tab, with no request pending and a snapshot that already lists
	 * loans. The whole snapshot is replaced. A full rebuild happens only when the loans or the
	 * wallet changed, since those feed labels and limits. Otherwise only the submit state is
	 * rechecked against the newer worldTick.
	 */
	private void updateLoan(final BankPackets.Data update) {
		if(!this.loanTab || this.waiting || this.data == null || this.data.loans().isEmpty()) {
			return;
		}final boolean changed = !Objects.equals(this.data.loans(),update.loans()) ||
			this.data.wallet() != update.wallet();this.data = update;
		if(changed) {
			buildButtons();
		}else{updateSubmit();}
	}

	/**
	 * Sends at most one REFRESH per coalesced notice, and never while another request is pending.
	 */
	private void refreshPublishedRates() {
		if(ratesNeedRefresh && !waiting) {
			ratesNeedRefresh = false;send(BankPackets.Op.REFRESH,0L);
		}
	}

	private boolean succeeded() {
		return this.resultKey.endsWith("_ok");
	}

	/**
	 * The two polling branches are exclusive by tab, so only one advances pollTicks per call. On
	 * savings, the counter is increased before the maturity check. Once past the interval, the
	 * check therefore runs on every call until a refresh resets it.
	 */
	@Override
	public void m_86600_() {
		if(this.amount != null) {
			this.amount.field().m_94120_();
		}if(this.loanTab && this.data != null && !this.data.loans().isEmpty() &&
			!this.waiting && ++this.pollTicks >= POLL_INTERVAL) {
			// Sent directly rather than through send, so polling leaves the controls enabled and
			// ignores the amount guard.
			this.pollTicks = 0;UtopiaNet.sendToServer(new BankPackets.Action(BankPackets.Op.POLL,0L,List.of(),0L,null));
		}
		// Refresh the savings view while a deposit has matured.
		if(!this.loanTab && !this.creditTab && this.data != null && !this.waiting
				&& ++this.pollTicks >= POLL_INTERVAL
				&& this.data.deposits().stream().anyMatch(dep -> dep.maturesAt() <= serverNow())) {
			this.pollTicks = 0;send(BankPackets.Op.REFRESH,0L);
		}
	}

	/**
	 * Draws the backdrop, panel, header and tab content, then the status line, then widgets
	 * through super. The tab marker and savings accent come last, so they sit on top of the
	 * buttons.
	 */
	@Override
	public void m_88315_(final GuiGraphics g,final int mouseX,final int mouseY,final float partialTick) {
		ScreenBackdrop.draw(this,g);
		Panel.draw(g,this.panelX,this.panelY,this.panelWidth,this.panelHeight);
		final int left = this.panelX + PAD;
		g.m_280614_(this.f_96547_,UtopiaText.titleText(m_96636_()),
			left + TAB_WIDTH + 12,this.panelY + 16,0xFFF2C94C,false);
		// A rule under the header and a vertical divider between the tabs and the content.
		g.m_280509_(left,this.panelY + 34,this.right,this.panelY + 35,0xFF2E3A5C);
		g.m_280509_(this.contentX - 8,this.panelY + 43,this.contentX - 7,this.panelY + this.panelHeight - 12,0xFF2E3A5C);
		if(data != null) {
			// The wallet is right-aligned on the title row. The credit badge below is drawn on
			// every tab.
			final Component wallet = UtopiaText.small("utopia.bank.wallet",won(this.data.wallet()));
			g.m_280614_(this.f_96547_,wallet,this.right - this.f_96547_.m_92852_(wallet),this.panelY + 16,
				0xFF8A93A8,false);
			if(creditTab) {
				renderCredit(g);
			}else if(loanTab) {
				renderLoan(g);
			}else{renderSavings(g);}renderCreditBadge(g);
		}
		// A pending request overrides the last result. Without data, the line sits above the Retry
		// button.
		if(waiting) {
			small(g,Component.m_237115_("utopia.bank.waiting"),data == null ? this.panelY + 51 :
				bottom() - 11,0xFF8A93A8);
		}else if(!resultKey.isEmpty()) {
			small(g,Component.m_237115_(resultKey),data == null ? this.panelY + 51 : bottom() - 11,
				succeeded() ? 0xFF46A758 : 0xFFE5484D);
		}super.m_88315_(g,mouseX,mouseY,partialTick);
		// Matches the y of the three tab buttons, 44, 64 and 84, with creditTab tested first as in
		// buildButtons.
		final int tabY = this.panelY + (this.creditTab ? 84 : this.loanTab ? 64 : 44);
		g.m_280509_(left + TAB_WIDTH + 3,tabY + 2,left + TAB_WIDTH + 5,tabY + 14,0xFFF2C94C);
		// One quiet accent marks the currently expanded savings action.
		if(this.data != null && !this.loanTab && !this.creditTab) {
			final int operationWidth = (this.contentWidth - 4) / 2;
			final int start = this.withdrawing ? this.contentX + operationWidth + 4 : this.contentX;
			g.m_280509_(start,this.panelY + 114,start + operationWidth,this.panelY + 115,0xFFF2C94C);
		}
	}

	/**
	 * Grades up to 4 are green, 8 and above are red, and the rest are neutral.
	 */
	private int gradeColor(final int grade) {
		return grade <= 4 ? 0xFF46A758 : grade >= 8 ? 0xFFE5484D : 0xFFE8ECF5;
	}

	/**
	 * A 42 px box under the tab buttons showing the grade and score.
	 */
	private void renderCreditBadge(final GuiGraphics g) {
		final int x = this.panelX + PAD,y = this.panelY + 108,w = TAB_WIDTH;
		g.m_280509_(x,y,x + w,y + 42,0xE6141B2E);
		UtopiaText.drawSmallCentered(g,this.f_96547_,UtopiaText.small("utopia.bank.credit.badge"),x + 4,y + 2,10,0xFF8A93A8);
		g.m_280614_(this.f_96547_,UtopiaText.ui(Component.m_237110_("utopia.bank.credit.grade",data.creditGrade())),
			x + 4,y + 16,gradeColor(data.creditGrade()),false);
		UtopiaText.drawSmallCentered(g,this.f_96547_,
			UtopiaText.small(Component.m_237110_("utopia.bank.credit.points",data.creditScore())),
			x + 4,y + 30,10,0xFF8A93A8);
	}

	/**
	 * Lays out top-down, each block starting where the wrapped text above ended.
	 */
	private void renderCredit(final GuiGraphics g) {
		int y = this.panelY + 43;
		g.m_280509_(this.contentX,y,this.right,y + 19,0xE6141B2E);
		g.m_280614_(this.f_96547_,UtopiaText.small("utopia.bank.credit.title"),this.contentX + 6,y + 7,0xFFE8ECF5,false);
		final Component head = UtopiaText.ui(Component.m_237110_("utopia.bank.credit.head",
			data.creditGrade(),data.creditScore()));
		g.m_280614_(this.f_96547_,head,this.right - 6 - this.f_96547_.m_92852_(head),y + 6,
			gradeColor(data.creditGrade()),false);
		y += 24;
		y = UtopiaText.drawSmallWrapped(g,this.f_96547_,Component.m_237110_("utopia.bank.credit.benefit",
			data.creditLtvPercent(),data.creditRatePercent(),won(data.creditLine())),this.contentX,y,
			this.contentWidth,0xFFF2C94C) + 2;
		// The score is explained by its parts: the base plus each kind's points.
		final MutableComponent parts = Component.m_237110_(
			"utopia.bank.credit.base",data.creditBase());
		// Each part appends " · kind" and signed points using § colour codes. Positive points get
		// a green plus, while zero or negative points are red, so 0 shows as "0" in red.
		for(final BankPackets.CreditLine line : data.creditLines()) {
			parts.m_7220_(Component.m_237113_(" · ")).m_7220_(Component.m_237115_("utopia.credit.kind." + line.kind())).
				m_7220_(Component.m_237113_((line.points() > 0 ? " §a+" : " §c") + line.points() + "§r"));
		}y = UtopiaText.drawSmallWrapped(g,this.f_96547_,parts,this.contentX,y,this.contentWidth,0xFFE8ECF5) + 4;
		small(g,Component.m_237115_("utopia.bank.credit.table"),y,0xFF8A93A8);y += 11;
		// The whole table fits: 10 grades in two columns of five.
		final int colW = (this.contentWidth - 6) / 2;
		for(int i = 0;i < 10;i++) {
			// i = 0..4 fill column 0 and i = 5..9 fill column 1. For example, i = 7 is grade 8 at
			// column 1, row 2.
			final int grade = i + 1,col = i / 5,row = i % 5;
			// Shorter lists from the server show "~" or 0 instead of failing on a missing index.
			final String min = i < data.gradeCuts().size() ? data.gradeCuts().get(i) + "~" : "~";
			final Component line = UtopiaText.small(Component.m_237110_("utopia.bank.credit.row",
				grade,min,i < data.ltvByGrade().size() ? data.ltvByGrade().get(i) : 0,
				i < data.rateByGrade().size() ? data.rateByGrade().get(i) : 0,
				i < data.lineByGrade().size() ? data.lineByGrade().get(i) : 0));
			final int cx = this.contentX + col * (colW + 6),cy = y + row * 10;
			// The player's own grade row gets a translucent band and a gold label.
			if(grade == data.creditGrade()) {
				g.m_280509_(cx - 2,cy - 1,cx + colW,cy + 9,0x30F2C94C);
			}g.m_280614_(this.f_96547_,UtopiaText.smallClipped(this.f_96547_,line,colW - 2),cx,cy,
				grade == data.creditGrade() ? 0xFFF2C94C : 0xFF8A93A8,false);
		}y += 54;
		UtopiaText.drawSmallWrapped(g,this.f_96547_,Component.m_237115_("utopia.bank.credit.howto"),
			this.contentX,y,this.contentWidth,0xFF8A93A8);
	}

	/**
	 * The balance box and rate graph are always shown. Below them is either the deposit list or
	 * the new-deposit offer.
	 */
	private void renderSavings(final GuiGraphics g) {
		figure(g,"utopia.bank.savings.balance",data.savings());
		renderRateGraph(g,this.panelY + 66,this.panelY + 93);
		if(withdrawing) {
			renderDeposits(g);return;
		}if(data.terms().isEmpty() || data.maxOpen() == 0) {
			// No offers, or a maxOpen of zero, means deposits are switched off.
			small(g,Component.m_237115_("utopia.bank.term.disabled"),this.panelY + 122,0xFF8A93A8);
			return;
		}final BankPackets.TermOffer offer = data.terms().get(Math.floorMod(term,data.terms().size()));
		// Previews interest for the typed amount, using 0 when the field is absent or negative.
		final long principal = amount == null ? 0L : Math.max(0L,amount.value());
		// The bonus basis points are shifted four places. For example, 2500 becomes "0.25".
		final String bonus = BigDecimal.valueOf(offer.bonusBps(),4).stripTrailingZeros().toPlainString();
		// At the open-deposit limit, a warning replaces the offer. updateSubmit also disables
		// submit by the same rule.
		if(data.deposits().size() >= data.maxOpen()) {
			small(g,Component.m_237110_("utopia.bank.term.max_open",data.maxOpen()),this.panelY + 137,0xFFE5484D);
		}else{
			small(g,Component.m_237110_("utopia.bank.term.offer",ppm(offer.ratePpm()),bonus,
				won(offer.interestOn(principal))),this.panelY + 137,0xFFF2C94C);
		}
	}

	/**
	 * Rows start at +120 and stop before reaching the note line at bottom() - 22. Matured rows are
	 * green. The note shows held versus cap when depositCap is positive, and otherwise a locked
	 * note.
	 */
	private void renderDeposits(final GuiGraphics g) {
		int y = this.panelY + 120;
		if(data.deposits().isEmpty()) {
			small(g,Component.m_237115_("utopia.bank.term.none"),y,0xFF8A93A8);
			small(g,Component.m_237115_("utopia.bank.term.howto"),y + 12,0xFF8A93A8);
			return;
		}final long now = serverNow();
		for(final BankPackets.DepositView dep : data.deposits()) {
			// Stops early instead of drawing rows over the footer note.
			if(y > bottom() - 22) {
				break;
			}final long left = dep.maturesAt() - now;
			small(g,Component.m_237110_("utopia.bank.term.row",won(dep.principal()),won(dep.interest()),
				termLabel(dep.termMinutes()),remaining(left)),y,
				left <= 0 ? 0xFF46A758 : 0xFFE8ECF5);
			// Each deposit row is 12 px tall.
			y += 12;
		}small(g,data.depositCap() > 0 ? Component.m_237110_("utopia.bank.term.cap",
			won(data.depositHeld()),won(data.depositCap())) :
			Component.m_237115_("utopia.bank.term.locked_note"),bottom() - 22,0xFF8A93A8);
	}

	/** The 30-day reference-rate history as a step line. */
	private void renderRateGraph(final GuiGraphics g,final int top,final int bottom) {
		final List<BankPackets.RatePoint> pts = data.rateHistory();
		// Days come from the world tick. The window starts 30 days back but never before day 0.
		final long today = data.worldTick() / WorldTime.TICKS_PER_DAY,from = Math.max(0L,today - 30L);
		// The range includes the current reference rate, so the current level always fits.
		int lo = data.referenceBps(),hi = data.referenceBps();
		for(final BankPackets.RatePoint p : pts) {
			lo = Math.min(lo,p.referenceBps());hi = Math.max(hi,p.referenceBps());
		}
		small(g,Component.m_237110_("utopia.bank.rate.graph",30,
			rate(data.referenceBps()),rate(lo),rate(hi)),top,0xFF8A93A8);
		final int py0 = top + 11,py1 = bottom;
		g.m_280509_(this.contentX,py0,this.right,py1,0x30000000);
		g.m_280509_(this.contentX,py1,this.right,py1 + 1,0xFF2E3A5C);
		final int min = lo,max = hi;
		final int span = Math.max(1,hi - lo),pad = 3;
		// Maps the rate range into the plot, inverted, with a 3 px margin; a flat history is drawn
		// through the middle. For example, a 16 px plot with range 300..400 puts 350 at py1 - 3 -
		// 50 * 10 / 100 = py1 - 8.
		final IntUnaryOperator yOf = v -> max == min ? (py0 + py1) / 2 :
			py1 - pad - (v - min) * (py1 - py0 - 2 * pad) / span;
		// Clamps the day into the window and maps it across the content width. For example, with
		// today = 10 and from = 0, day 5 lands halfway. The divisor is at least 1, so day 0 does
		// not divide by zero.
		final LongUnaryOperator xOf = d -> this.contentX + (Math.max(from,Math.min(today,d)) - from) *
			(this.right - this.contentX) / Math.max(1L,today - from);
		// Starts at the first point's rate, or at the current rate when there is no history.
		int px = this.contentX,py = yOf.applyAsInt(pts.isEmpty() ? data.referenceBps() : pts.get(0).referenceBps());
		for(final BankPackets.RatePoint p : pts) {
			final int x = (int)xOf.applyAsLong(p.worldDay()),y = yOf.applyAsInt(p.referenceBps());
			// A horizontal run at the previous level, then a vertical step to the new one.
			g.m_280509_(px,py,Math.max(px + 1,x),py + 1,0xFFF2C94C);
			// The vertical run uses min and max, so steps up and down both draw.
			g.m_280509_(x,Math.min(py,y),x + 1,Math.max(py,y) + 1,0xFFF2C94C);
			px = x;py = y;
		}g.m_280509_(px,py,this.right,py + 1,0xFFF2C94C);
		// A 3×3 dot at the right edge marks the last plotted level.
		g.m_280509_(this.right - 2,py - 1,this.right + 1,py + 2,0xFFF2C94C);
	}

	/**
	 * In borrow mode it shows the limit, maxLoan without collateral or limitFor with it, along
	 * with terms and credit details. In repay mode it shows the selected loan, or a reason when
	 * there is none.
	 */
	private void renderLoan(final GuiGraphics g) {
		if(borrowMode()) {
			final long raw = collateral.isEmpty() ? data.maxLoan() : data.limitFor(collateral);
			figure(g,"utopia.bank.loan.limit",raw);
			small(g,Component.m_237110_("utopia.bank.loan.terms",rate(data.loanRateBps()),
				BankTimeText.duration(data.termTicks()),BankTimeText.duration(data.graceTicks())),this.panelY + 105,0xFF8A93A8);
			small(g,Component.m_237110_("utopia.bank.loan.count",data.loans().size(),data.maxLoans(),
				data.maxChunksPerLoan(),rate(data.loanToValueBps())),this.panelY + 115,0xFF8A93A8);
			// Uses the same colour thresholds as gradeColor.
			small(g,Component.m_237110_("utopia.bank.credit.line",data.creditGrade(),data.creditScore(),
				data.creditLtvPercent(),data.creditRatePercent(),won(data.creditLine())),this.panelY + 125,
				data.creditGrade() <= 4 ? 0xFF46A758 : data.creditGrade() >= 8 ? 0xFFE5484D : 0xFFE8ECF5);
			if(data.maxLoan() == 0) {
				small(g,Component.m_237115_("utopia.bank.loan.unavailable"),bottom() - 22,0xFFE5484D);
			}return;
		}final BankPackets.LoanView loan = currentLoan();
		if(loan == null) {
			figure(g,"utopia.bank.loan.limit",0L);
			if(data.maxLoans() == 0) {
				small(g,Component.m_237115_("utopia.bank.loan.disabled"),this.panelY + 70,0xFF8A93A8);
			}else{small(g,Component.m_237115_("utopia.bank.collateral.empty"),this.panelY + 70,0xFF8A93A8);
				small(g,Component.m_237115_("utopia.bank.collateral.unlisted"),this.panelY + 82,0xFF8A93A8);}
			return;
		}figure(g,"utopia.bank.loan.balance",loan.balance());
		// With several loans the cycling button already shows the id, so it is printed only for a
		// single loan.
		if(data.loans().size() == 1) {
			small(g,Component.m_237110_("utopia.bank.loan.number",loan.id()),this.panelY + 90,0xFF8A93A8);
		}
		small(g,Component.m_237110_("utopia.bank.collateral.current",collateralLabel(loan.collateral())),
			this.panelY + 108,0xFF8A93A8);
		// Turns red once worldTick reaches the due tick.
		final int dueColor = this.data.worldTick() >= loan.dueTick() ? 0xFFE5484D : 0xFF8A93A8;
		small(g,Component.m_237110_("utopia.bank.loan.due",
			BankTimeText.deadline(loan.dueTick(),this.data.worldTick()))
			.m_130946_("  ·  ").m_7220_(Component.m_237110_("utopia.bank.loan.foreclosure",
			BankTimeText.deadline(loan.foreclosureTick(),this.data.worldTick()))),this.panelY + 120,dueColor);
		if(!data.canBorrow() && data.loans().size() >= data.maxLoans()) {
			small(g,Component.m_237110_("utopia.bank.loan.max_reached",data.maxLoans()),bottom() - 22,0xFF8A93A8);
		}
	}

	/**
	 * Draws the amount box at +43 with the gold amount right-aligned. The caption is drawn only if
	 * contentX + 10 + its width stays left of the amount.
	 */
	private void figure(final GuiGraphics g,final String label,final long value) {
		final int y = this.panelY + 43;g.m_280509_(this.contentX,y,this.right,y + 19,0xE6141B2E);
		final Component figure = UtopiaText.ui(won(value));
		final Component title = UtopiaText.small(label);
		// The amount owns the right edge; a caption too long to fit beside it
		// is skipped instead of drawing over the money.
		final int figureX = this.right - 6 - this.f_96547_.m_92852_(figure);
		if(this.contentX + 10 + this.f_96547_.m_92852_(title) < figureX) {
			g.m_280614_(this.f_96547_,title,this.contentX + 6,y + 7,0xFFE8ECF5,false);
		}g.m_280614_(this.f_96547_,figure,figureX,y + 7,0xFFF2C94C,false);
	}

	/**
	 * Draws one line at the content's left edge, cut to contentWidth rather than wrapped.
	 */
	private void small(final GuiGraphics g,final Component text,final int y,final int color) {
		final FormattedCharSequence line = Language.m_128107_()
			.m_5536_(this.f_96547_.m_92854_(UtopiaText.small(text),this.contentWidth));
		g.m_280649_(this.f_96547_,line,this.contentX,y,color,false);
	}

	/**
	 * A label that fits within contentWidth - 8 is kept. Otherwise it is cut to contentWidth - 14
	 * to leave room for the ellipsis, and it comes back as plain text.
	 */
	private Component trimButton(final Component label) {
		if(this.f_96547_.m_92852_(UtopiaText.ui(label)) <= this.contentWidth - 8) {
			return label;
		}final FormattedText trimmed = this.f_96547_.m_92854_(UtopiaText.ui(label),this.contentWidth - 14);
		return Component.m_237113_(trimmed.getString() + "…");
	}

	/** The parcel's location, or its given name, and its height band. */
	static Component landLabel(final ParcelRef land) {
		return landLabel(land,"");
	}

	/**
	 * The three standard dimensions are translated and any other id is shown raw; a non-empty name
	 * replaces the location. The height shows as full for -2048..2047 or wider, and otherwise as a
	 * range with its count, so 0..63 gives 64.
	 */
	static Component landLabel(final ParcelRef land,final String name) {
		final Component dimension = switch(land.key().dim()) {
			case "minecraft:overworld" -> Component.m_237115_("utopia.bank.dim.overworld");
			case "minecraft:the_nether" -> Component.m_237115_("utopia.bank.dim.nether");
			case "minecraft:the_end" -> Component.m_237115_("utopia.bank.dim.end");
			default -> Component.m_237113_(land.key().dim());
		};final Component where = name.isEmpty() ? Component.m_237110_("utopia.bank.collateral.location",
			dimension,land.key().cx(),land.key().cz()) : Component.m_237113_(name);
		final Component height = land.yMin() <= -2048 && land.yMax() >= 2047 ?
			Component.m_237115_("utopia.bank.collateral.height_full") :
			Component.m_237110_("utopia.bank.collateral.height",land.yMin(),land.yMax(),land.yMax() - land.yMin() + 1);
		return Component.m_237110_("utopia.bank.collateral.parcel",where,height);
	}

	/**
	 * Formats amounts through MoneyText.grouped inside the currency key.
	 */
	private static Component won(final long value) {
		return Component.m_237110_("utopia.bank.won",MoneyText.grouped(value));
	}

	/**
	 * Scales by two decimal places, so 350 bps shows as "3.5%" and 1000 bps shows as "10%".
	 */
	private static String rate(final int bps) {
		return BigDecimal.valueOf(bps,2).stripTrailingZeros().toPlainString() + "%";
	}

	/**
	 * The Back button uses this too. It hands the parent to f_96541_.m_91152_, the same call that
	 * shows the confirm and collateral screens.
	 */
	@Override
	public void m_7379_() {
		this.f_96541_.m_91152_(this.parent);
	}

	@Override
	public boolean m_7043_() {
		return false;
	}
}
