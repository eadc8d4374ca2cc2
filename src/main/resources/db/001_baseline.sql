-- Migration 1: baseline schema. Applied once by kr.zallenex.core.db.Migrations, in one transaction.
-- Statements are split on ';' after '--' comments are removed, so neither appears inside a literal.

-- ===== core foundation (kv, audit, players) and owned-by-class tables =====
CREATE TABLE IF NOT EXISTS kv (
    key   TEXT PRIMARY KEY,
    value              -- no declared type: setLong stores INTEGER, setString stores TEXT
);

CREATE TABLE IF NOT EXISTS audit_log (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    at         INTEGER NOT NULL,
    actor_uuid TEXT,
    actor_name TEXT,
    action     TEXT    NOT NULL,
    target     TEXT,
    detail     TEXT
);
CREATE INDEX IF NOT EXISTS audit_log_at     ON audit_log(at);
CREATE INDEX IF NOT EXISTS audit_log_action ON audit_log(action);
CREATE INDEX IF NOT EXISTS audit_log_actor  ON audit_log(actor_uuid);

CREATE TABLE IF NOT EXISTS players (
    uuid           TEXT PRIMARY KEY,
    name           TEXT    NOT NULL,
    role           TEXT    NOT NULL DEFAULT 'USER',
    first_seen     INTEGER NOT NULL,
    last_seen      INTEGER NOT NULL,
    skin_value     TEXT,
    skin_signature TEXT
);
CREATE INDEX IF NOT EXISTS players_last_seen  ON players(last_seen);
CREATE INDEX IF NOT EXISTS players_first_seen ON players(first_seen);

CREATE TABLE IF NOT EXISTS favorites (
    owner_uuid  TEXT    NOT NULL,
    target_uuid TEXT    NOT NULL,
    PRIMARY KEY (owner_uuid, target_uuid)
);

CREATE TABLE IF NOT EXISTS credit_events (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    player_uuid TEXT    NOT NULL,
    kind        TEXT    NOT NULL,
    at          INTEGER NOT NULL,
    detail      TEXT
);
CREATE INDEX IF NOT EXISTS credit_events_player ON credit_events(player_uuid, at);

CREATE TABLE IF NOT EXISTS wealth_tax_assessments (
    uuid         TEXT    NOT NULL,
    period_start INTEGER NOT NULL,
    assets       INTEGER NOT NULL,
    base         INTEGER NOT NULL,
    tax          INTEGER NOT NULL,
    paid         INTEGER NOT NULL DEFAULT 0,
    arrears      INTEGER NOT NULL DEFAULT 0,
    at           INTEGER NOT NULL,
    PRIMARY KEY (uuid, period_start)
);

CREATE TABLE IF NOT EXISTS holograms (
    name       TEXT PRIMARY KEY,
    dim        TEXT    NOT NULL,
    x          REAL    NOT NULL,
    y          REAL    NOT NULL,
    z          REAL    NOT NULL,
    lines      TEXT    NOT NULL,   -- encoding chosen by Holograms (e.g. U+001F-joined, or JSON array)
    updated_at INTEGER NOT NULL DEFAULT 0
);

-- ===== money =====
CREATE TABLE IF NOT EXISTS accounts (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    owner_type TEXT    NOT NULL,
    owner_id   TEXT    NOT NULL,
    balance    INTEGER NOT NULL DEFAULT 0,
    created_at INTEGER NOT NULL DEFAULT 0,
    UNIQUE (owner_type, owner_id)
);
CREATE INDEX IF NOT EXISTS accounts_owner_id ON accounts(owner_id);

CREATE TABLE IF NOT EXISTS ledger (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    at           INTEGER NOT NULL,
    from_account INTEGER NOT NULL,
    to_account   INTEGER NOT NULL,
    amount       INTEGER NOT NULL,
    reason       TEXT    NOT NULL,
    memo         TEXT,
    actor_uuid   TEXT,
    request_id   TEXT
);
CREATE INDEX IF NOT EXISTS ledger_at     ON ledger(at);
CREATE INDEX IF NOT EXISTS ledger_from   ON ledger(from_account, at);
CREATE INDEX IF NOT EXISTS ledger_to     ON ledger(to_account, at);
CREATE INDEX IF NOT EXISTS ledger_reason ON ledger(reason, at);
CREATE UNIQUE INDEX IF NOT EXISTS ledger_request ON ledger(request_id) WHERE request_id IS NOT NULL;

CREATE TABLE IF NOT EXISTS ledger_failures (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    at           INTEGER NOT NULL,
    from_account INTEGER,
    to_account   INTEGER,
    amount       INTEGER NOT NULL,
    reason       TEXT,
    memo         TEXT,
    actor_uuid   TEXT,
    actor_name   TEXT,
    error        TEXT    NOT NULL,
    detail       TEXT
);
CREATE INDEX IF NOT EXISTS ledger_failures_at ON ledger_failures(at);

CREATE TABLE IF NOT EXISTS econ_history (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    world_tick    INTEGER NOT NULL,
    at            INTEGER NOT NULL,
    treasury      INTEGER NOT NULL,
    players_total INTEGER NOT NULL,
    circulating   INTEGER NOT NULL,
    index_bps     INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS econ_history_tick ON econ_history(world_tick);
CREATE INDEX IF NOT EXISTS econ_history_at   ON econ_history(at);

CREATE TABLE IF NOT EXISTS econ_player_history (
    world_tick INTEGER NOT NULL,
    uuid       TEXT    NOT NULL,
    total      INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS econ_player_history_uuid ON econ_player_history(uuid, world_tick);
CREATE INDEX IF NOT EXISTS econ_player_history_tick ON econ_player_history(world_tick);

CREATE TABLE IF NOT EXISTS cheques (
    id          TEXT PRIMARY KEY,
    amount      INTEGER NOT NULL,
    issuer      TEXT    NOT NULL,
    issued_at   INTEGER NOT NULL,
    redeemed_by TEXT,
    redeemed_at INTEGER
);

CREATE TABLE IF NOT EXISTS notifications (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    player_uuid TEXT    NOT NULL,
    at          INTEGER NOT NULL,
    kind        TEXT    NOT NULL,
    args        TEXT    NOT NULL DEFAULT '',
    read        INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS notifications_player ON notifications(player_uuid, read, at);

CREATE TABLE IF NOT EXISTS mail (
    id        INTEGER PRIMARY KEY AUTOINCREMENT,
    from_uuid TEXT    NOT NULL,
    to_uuid   TEXT    NOT NULL,
    at        INTEGER NOT NULL,
    money     INTEGER NOT NULL DEFAULT 0,
    items     TEXT,
    message   TEXT,
    claimed   INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS mail_to ON mail(to_uuid, claimed, at);

-- ===== bank =====
CREATE TABLE IF NOT EXISTS bank_loans (
    id               INTEGER PRIMARY KEY AUTOINCREMENT,
    player_uuid      TEXT    NOT NULL,
    balance          INTEGER NOT NULL,
    due_at           INTEGER NOT NULL,
    foreclosure_at   INTEGER NOT NULL,
    overdue_notified INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS bank_loans_player ON bank_loans(player_uuid);
CREATE INDEX IF NOT EXISTS bank_loans_due    ON bank_loans(due_at);

CREATE TABLE IF NOT EXISTS bank_loan_collateral (
    loan_id  INTEGER NOT NULL,
    claim_id INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS bank_loan_collateral_loan  ON bank_loan_collateral(loan_id);
CREATE INDEX IF NOT EXISTS bank_loan_collateral_claim ON bank_loan_collateral(claim_id);

CREATE TABLE IF NOT EXISTS bank_foreclosures (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    claim_id     INTEGER NOT NULL,
    former_owner TEXT    NOT NULL,
    remaining    INTEGER NOT NULL,
    seized_at    INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS bank_foreclosures_claim ON bank_foreclosures(claim_id);

CREATE TABLE IF NOT EXISTS bank_savings (
    player_uuid     TEXT PRIMARY KEY,
    account_id      INTEGER NOT NULL,
    interest_day    INTEGER NOT NULL,
    minimum_balance INTEGER NOT NULL DEFAULT 0,
    pending         INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS bank_term_deposits (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    player_uuid  TEXT    NOT NULL,
    principal    INTEGER NOT NULL,
    interest     INTEGER NOT NULL,
    term_minutes INTEGER NOT NULL,
    rate_ppm     INTEGER NOT NULL,
    opened_at    INTEGER NOT NULL,
    matures_at   INTEGER NOT NULL,
    paid_at      INTEGER
);
CREATE INDEX IF NOT EXISTS bank_term_deposits_player ON bank_term_deposits(player_uuid, paid_at);
CREATE INDEX IF NOT EXISTS bank_term_deposits_due    ON bank_term_deposits(paid_at, matures_at);

CREATE TABLE IF NOT EXISTS bank_rate_history (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    world_day     INTEGER NOT NULL,
    at            INTEGER NOT NULL,
    reference_bps INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS bank_rate_history_day ON bank_rate_history(world_day);

-- ===== land =====
CREATE TABLE IF NOT EXISTS claims (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    dim        TEXT    NOT NULL,
    cx         INTEGER NOT NULL,
    cz         INTEGER NOT NULL,
    y_min      INTEGER NOT NULL,
    y_max      INTEGER NOT NULL,
    owner_type TEXT    NOT NULL,
    owner_id   TEXT    NOT NULL,
    sale_price INTEGER,
    created_at INTEGER NOT NULL,
    y_pending  INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS claims_chunk ON claims(dim, cx, cz);
CREATE INDEX IF NOT EXISTS claims_owner ON claims(owner_type, owner_id);

CREATE TABLE IF NOT EXISTS claim_trust (
    claim_id INTEGER NOT NULL,
    uuid     TEXT    NOT NULL,
    level    TEXT    NOT NULL,
    PRIMARY KEY (claim_id, uuid)
);

CREATE TABLE IF NOT EXISTS chunk_names (
    claim_id   INTEGER PRIMARY KEY,
    owner_type TEXT    NOT NULL,
    owner_id   TEXT    NOT NULL,
    name       TEXT    NOT NULL,
    updated_at INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS land_sales (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    dim        TEXT    NOT NULL,
    cx         INTEGER NOT NULL,
    cz         INTEGER NOT NULL,
    price      INTEGER NOT NULL,
    world_day  INTEGER NOT NULL,
    at         INTEGER NOT NULL,
    factor_bps INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS land_sales_chunk ON land_sales(dim, cx, cz, world_day);
CREATE INDEX IF NOT EXISTS land_sales_at    ON land_sales(at);

CREATE TABLE IF NOT EXISTS land_tax_arrears (
    owner_type TEXT    NOT NULL,
    owner_id   TEXT    NOT NULL,
    amount     INTEGER NOT NULL,
    since_day  INTEGER NOT NULL,
    PRIMARY KEY (owner_type, owner_id)
);

CREATE TABLE IF NOT EXISTS land_tax_seizures (
    claim_id   INTEGER PRIMARY KEY,
    owner_type TEXT    NOT NULL,
    owner_id   TEXT    NOT NULL,
    seized_at  INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS land_tax_seizures_owner ON land_tax_seizures(owner_type, owner_id);

CREATE TABLE IF NOT EXISTS block_log (
    id     INTEGER PRIMARY KEY AUTOINCREMENT,
    at     INTEGER NOT NULL,
    uuid   TEXT    NOT NULL,
    dim    TEXT    NOT NULL,
    x      INTEGER NOT NULL,
    y      INTEGER NOT NULL,
    z      INTEGER NOT NULL,
    action TEXT    NOT NULL,
    state  TEXT
);
CREATE INDEX IF NOT EXISTS block_log_pos  ON block_log(dim, x, z, y);
CREATE INDEX IF NOT EXISTS block_log_uuid ON block_log(uuid, at);
CREATE INDEX IF NOT EXISTS block_log_at   ON block_log(at);

-- ===== parties / travel =====
CREATE TABLE IF NOT EXISTS parties (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    name       TEXT    NOT NULL UNIQUE,
    leader     TEXT    NOT NULL,
    created_at INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS party_members (
    party_id   INTEGER NOT NULL,
    uuid       TEXT    NOT NULL UNIQUE,
    joined_at  INTEGER NOT NULL,
    share_land INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS party_members_party ON party_members(party_id);

CREATE TABLE IF NOT EXISTS party_invites (
    party_id   INTEGER NOT NULL,
    uuid       TEXT    NOT NULL,
    expires_at INTEGER NOT NULL,
    PRIMARY KEY (party_id, uuid)
);
CREATE INDEX IF NOT EXISTS party_invites_uuid ON party_invites(uuid);

CREATE TABLE IF NOT EXISTS homes (
    uuid  TEXT NOT NULL,
    name  TEXT NOT NULL,
    dim   TEXT NOT NULL,
    x     REAL NOT NULL,
    y     REAL NOT NULL,
    z     REAL NOT NULL,
    yaw   REAL NOT NULL,
    pitch REAL NOT NULL,
    PRIMARY KEY (uuid, name)
);

CREATE TABLE IF NOT EXISTS warps (
    name  TEXT PRIMARY KEY,
    dim   TEXT NOT NULL,
    x     REAL NOT NULL,
    y     REAL NOT NULL,
    z     REAL NOT NULL,
    yaw   REAL NOT NULL,
    pitch REAL NOT NULL
);

-- ===== invites / bugs / news / web =====
CREATE TABLE IF NOT EXISTS invites (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    name         TEXT    NOT NULL,
    name_lower   TEXT    NOT NULL,
    uuid         TEXT    NOT NULL,
    inviter_uuid TEXT,
    code_hash    TEXT    NOT NULL,
    created_at   INTEGER NOT NULL,
    expires_at   INTEGER NOT NULL,
    attempts     INTEGER NOT NULL DEFAULT 0,
    status       TEXT    NOT NULL DEFAULT 'PENDING'
);
CREATE INDEX IF NOT EXISTS invites_name    ON invites(name_lower, status);
CREATE INDEX IF NOT EXISTS invites_uuid    ON invites(uuid, status);
CREATE INDEX IF NOT EXISTS invites_inviter ON invites(inviter_uuid);

CREATE TABLE IF NOT EXISTS bug_reports (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    reporter    TEXT    NOT NULL,
    title       TEXT    NOT NULL,
    body        TEXT    NOT NULL DEFAULT '',
    at          INTEGER NOT NULL,
    status      TEXT    NOT NULL DEFAULT 'OPEN',
    reviewer    TEXT,
    reviewed_at INTEGER,
    reward      INTEGER NOT NULL DEFAULT 0,
    note        TEXT    NOT NULL DEFAULT '',
    kind        TEXT    NOT NULL DEFAULT 'BUG',
    private     INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS bug_reports_kind     ON bug_reports(kind, status, at);
CREATE INDEX IF NOT EXISTS bug_reports_reporter ON bug_reports(reporter, at);

CREATE TABLE IF NOT EXISTS news_issues (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    no           INTEGER NOT NULL UNIQUE,
    period_start INTEGER NOT NULL,
    period_end   INTEGER NOT NULL,
    at           INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS news_lines (
    issue_id INTEGER NOT NULL,
    ord      INTEGER NOT NULL,
    section  TEXT    NOT NULL,
    key      TEXT    NOT NULL,
    args     TEXT    NOT NULL DEFAULT '',
    PRIMARY KEY (issue_id, ord)
);

CREATE TABLE IF NOT EXISTS chat_log (
    id      INTEGER PRIMARY KEY AUTOINCREMENT,
    at      INTEGER NOT NULL,
    uuid    TEXT    NOT NULL,
    name    TEXT,
    channel TEXT,
    message TEXT    NOT NULL
);
CREATE INDEX IF NOT EXISTS chat_log_at   ON chat_log(at);
CREATE INDEX IF NOT EXISTS chat_log_uuid ON chat_log(uuid);

CREATE TABLE IF NOT EXISTS anomaly_reviews (
    key     TEXT PRIMARY KEY,
    at      INTEGER NOT NULL,
    by_name TEXT
);

CREATE TABLE IF NOT EXISTS dashboard_users (
    username      TEXT PRIMARY KEY,
    password_hash TEXT    NOT NULL,
    created_at    INTEGER NOT NULL
);

-- ===== tax office =====
CREATE TABLE IF NOT EXISTS tax_arrears_marks (
    owner_type TEXT    NOT NULL,
    owner_id   TEXT    NOT NULL,
    last_at    INTEGER NOT NULL,
    PRIMARY KEY (owner_type, owner_id)
);

CREATE TABLE IF NOT EXISTS tax_savings_samples (
    period_start INTEGER NOT NULL,
    uuid         TEXT    NOT NULL,
    total        INTEGER NOT NULL DEFAULT 0,
    n            INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (period_start, uuid)
);

CREATE TABLE IF NOT EXISTS tax_settlements (
    id             INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid           TEXT    NOT NULL,
    period_start   INTEGER NOT NULL,
    period_end     INTEGER NOT NULL,
    tax_paid       INTEGER NOT NULL,
    fee_paid       INTEGER NOT NULL,
    deduction      INTEGER NOT NULL,
    refund         INTEGER NOT NULL,
    offset_arrears INTEGER NOT NULL,
    paid_cash      INTEGER NOT NULL,
    scale_bps      INTEGER NOT NULL,
    at             INTEGER NOT NULL,
    UNIQUE (uuid, period_start)
);

CREATE TABLE IF NOT EXISTS tax_settlement_items (
    settlement_id INTEGER NOT NULL,
    kind          TEXT    NOT NULL,
    amount        INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS tax_settlement_items_settlement ON tax_settlement_items(settlement_id);

-- ===== market =====
CREATE TABLE IF NOT EXISTS market_items (
    item_id      TEXT PRIMARY KEY,
    base_price   INTEGER NOT NULL,
    stock        INTEGER NOT NULL,
    target_stock INTEGER NOT NULL,
    buy_enabled  INTEGER NOT NULL DEFAULT 1,
    sell_enabled INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS market_history (
    item_id    TEXT    NOT NULL,
    at         INTEGER NOT NULL,
    price      INTEGER NOT NULL,
    world_tick INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS market_history_item_at   ON market_history(item_id, at);
CREATE INDEX IF NOT EXISTS market_history_item_tick ON market_history(item_id, world_tick);
CREATE INDEX IF NOT EXISTS market_history_at        ON market_history(at);

CREATE TABLE IF NOT EXISTS market_trades (
    id        INTEGER PRIMARY KEY AUTOINCREMENT,
    at        INTEGER NOT NULL,
    day       INTEGER NOT NULL,
    uuid      TEXT    NOT NULL,
    item_id   TEXT    NOT NULL,
    side      TEXT    NOT NULL,
    qty       INTEGER NOT NULL,
    total     INTEGER NOT NULL,
    world_day INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS market_trades_item ON market_trades(item_id, at);
CREATE INDEX IF NOT EXISTS market_trades_uuid ON market_trades(uuid, item_id, at);
CREATE INDEX IF NOT EXISTS market_trades_day  ON market_trades(world_day);
CREATE INDEX IF NOT EXISTS market_trades_at   ON market_trades(at);

CREATE TABLE IF NOT EXISTS quests (
    id                 INTEGER PRIMARY KEY AUTOINCREMENT,
    item_id            TEXT    NOT NULL,
    needed             INTEGER NOT NULL,
    delivered          INTEGER NOT NULL DEFAULT 0,
    reward_per_unit    INTEGER NOT NULL,
    created_at         INTEGER NOT NULL,
    expires_at         INTEGER NOT NULL DEFAULT 0,
    expires_world_tick INTEGER,
    reward_exact       TEXT
);

CREATE TABLE IF NOT EXISTS pmarket_listings (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    seller     TEXT    NOT NULL,
    item_id    TEXT    NOT NULL,
    item_data  TEXT,
    count      INTEGER NOT NULL,
    price      INTEGER NOT NULL,
    created_at INTEGER NOT NULL,
    expires_at INTEGER NOT NULL,
    status     TEXT    NOT NULL DEFAULT 'OPEN',
    buyer      TEXT,
    sold_at    INTEGER
);
CREATE INDEX IF NOT EXISTS pmarket_listings_status ON pmarket_listings(status, expires_at);
CREATE INDEX IF NOT EXISTS pmarket_listings_seller ON pmarket_listings(seller, status);

CREATE TABLE IF NOT EXISTS market_published_control (
    id              INTEGER PRIMARY KEY CHECK (id = 1),
    rotation_index  INTEGER NOT NULL DEFAULT 10000,
    boot_pending    INTEGER NOT NULL DEFAULT 1,
    active          INTEGER NOT NULL DEFAULT 0,
    last_hour       INTEGER,
    heartbeat_at    INTEGER,
    active_players  INTEGER NOT NULL DEFAULT 0,
    tax_rate        REAL    NOT NULL DEFAULT 0,
    newbie_discount INTEGER NOT NULL DEFAULT 0,
    newbie_enabled  INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS market_publication_clock (
    id               INTEGER PRIMARY KEY CHECK (id = 1),
    last_minute      INTEGER NOT NULL,
    valid_from       INTEGER NOT NULL,
    interval_minutes INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS market_published_state (
    item_id            TEXT PRIMARY KEY,
    model_version      INTEGER NOT NULL,
    price_version      INTEGER NOT NULL,
    buy_anchor         TEXT    NOT NULL,
    sell_anchor        TEXT    NOT NULL,
    neutral_anchor     TEXT    NOT NULL,
    multiplier         REAL    NOT NULL,
    reference          REAL    NOT NULL,
    buy_enabled        INTEGER NOT NULL,
    sell_enabled       INTEGER NOT NULL,
    model_started_hour INTEGER NOT NULL,
    published_at       INTEGER NOT NULL,
    model_started_at   INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS market_published_bucket (
    item_id             TEXT    NOT NULL,
    model_version       INTEGER NOT NULL,
    hour                INTEGER NOT NULL,
    cap                 INTEGER NOT NULL,
    q                   REAL    NOT NULL,
    valid               INTEGER NOT NULL,
    completed           INTEGER NOT NULL DEFAULT 0,
    buy_qty             INTEGER NOT NULL DEFAULT 0,
    sell_qty            INTEGER NOT NULL DEFAULT 0,
    buy_effective       INTEGER NOT NULL DEFAULT 0,
    sell_effective      INTEGER NOT NULL DEFAULT 0,
    traded_m            REAL    NOT NULL,
    price_version       INTEGER NOT NULL,
    minute_policy_ready INTEGER NOT NULL DEFAULT 0,
    reason              TEXT,
    PRIMARY KEY (item_id, model_version, hour)
);
CREATE INDEX IF NOT EXISTS market_published_bucket_open ON market_published_bucket(completed, hour);

CREATE TABLE IF NOT EXISTS market_published_flow (
    item_id       TEXT    NOT NULL,
    model_version INTEGER NOT NULL,
    hour          INTEGER NOT NULL,
    player        TEXT    NOT NULL,
    buy_qty       INTEGER NOT NULL DEFAULT 0,
    sell_qty      INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (item_id, model_version, hour, player)
);

CREATE TABLE IF NOT EXISTS market_published_minute_flow (
    item_id        TEXT    NOT NULL,
    model_version  INTEGER NOT NULL,
    minute         INTEGER NOT NULL,
    buy_qty        INTEGER NOT NULL DEFAULT 0,
    sell_qty       INTEGER NOT NULL DEFAULT 0,
    buy_effective  INTEGER NOT NULL DEFAULT 0,
    sell_effective INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (item_id, model_version, minute)
);
CREATE INDEX IF NOT EXISTS market_published_minute_flow_minute ON market_published_minute_flow(minute);

CREATE TABLE IF NOT EXISTS market_published_recovery (
    item_id TEXT    NOT NULL,
    hour    INTEGER NOT NULL,
    delta   INTEGER NOT NULL,
    PRIMARY KEY (item_id, hour)
);

CREATE TABLE IF NOT EXISTS market_published_publication (
    id             INTEGER PRIMARY KEY AUTOINCREMENT,
    item_id        TEXT    NOT NULL,
    model_version  INTEGER NOT NULL,
    minute         INTEGER NOT NULL,
    started_minute INTEGER NOT NULL,
    at             INTEGER NOT NULL,
    pressure       REAL    NOT NULL,
    proposed_delta REAL    NOT NULL,
    actual_delta   REAL    NOT NULL,
    reason         TEXT    NOT NULL
);
CREATE INDEX IF NOT EXISTS market_published_publication_item ON market_published_publication(item_id, model_version, at);

CREATE TABLE IF NOT EXISTS market_published_daily (
    item_id          TEXT    NOT NULL,
    model_version    INTEGER NOT NULL,
    day              INTEGER NOT NULL,
    complete         INTEGER NOT NULL,
    valid            INTEGER NOT NULL,
    traded_hours     INTEGER NOT NULL,
    players          INTEGER NOT NULL,
    median_m         REAL,
    buy_average      REAL,
    sell_average     REAL,
    reference_before REAL    NOT NULL,
    reference_after  REAL    NOT NULL,
    reason           TEXT    NOT NULL,
    PRIMARY KEY (item_id, model_version, day)
);

CREATE TABLE IF NOT EXISTS market_published_diagnostic (
    id               INTEGER PRIMARY KEY AUTOINCREMENT,
    at               INTEGER NOT NULL,
    phase            TEXT    NOT NULL,
    recipe           TEXT,
    direction        TEXT,
    baseline_profit  INTEGER,
    candidate_profit INTEGER,
    held             INTEGER NOT NULL DEFAULT 0,
    detail           TEXT
);
CREATE INDEX IF NOT EXISTS market_published_diagnostic_at ON market_published_diagnostic(at);

-- ===== purchase index =====
CREATE TABLE IF NOT EXISTS purchase_activity (
    day    INTEGER NOT NULL,
    player TEXT    NOT NULL,
    PRIMARY KEY (day, player)
);

CREATE TABLE IF NOT EXISTS purchase_baskets (
    version      INTEGER PRIMARY KEY,
    mode         TEXT    NOT NULL,
    created_at   INTEGER NOT NULL,
    legacy_index INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS purchase_basket_items (
    version  INTEGER NOT NULL,
    item_id  TEXT    NOT NULL,
    qty      INTEGER NOT NULL,
    baseline INTEGER NOT NULL,
    weight   INTEGER NOT NULL,
    PRIMARY KEY (version, item_id)
);

CREATE TABLE IF NOT EXISTS purchase_quotes (
    version       INTEGER NOT NULL,
    hour          INTEGER NOT NULL,
    item_id       TEXT    NOT NULL,
    model_version INTEGER NOT NULL,
    price_version INTEGER NOT NULL,
    cost          INTEGER,
    PRIMARY KEY (version, hour, item_id)
);
CREATE INDEX IF NOT EXISTS purchase_quotes_item ON purchase_quotes(version, item_id, hour);

CREATE TABLE IF NOT EXISTS purchase_daily (
    version       INTEGER NOT NULL,
    day           INTEGER NOT NULL,
    item_id       TEXT    NOT NULL,
    model_version INTEGER NOT NULL,
    samples       INTEGER NOT NULL,
    cost          TEXT,               -- decimal string (BigDecimal.toPlainString); read with getBigDecimal
    PRIMARY KEY (version, day, item_id)
);

CREATE TABLE IF NOT EXISTS purchase_reviews (
    id                   INTEGER PRIMARY KEY AUTOINCREMENT,
    version              INTEGER NOT NULL,
    day                  INTEGER NOT NULL,
    reviewed_at          INTEGER NOT NULL,
    display_index_bps    INTEGER,
    coverage_bps         INTEGER NOT NULL,
    matched_before_bps   INTEGER,
    matched_after_bps    INTEGER,
    inflation_bps        INTEGER,
    consumption_bps      INTEGER,
    participants_before  INTEGER NOT NULL,
    participants_after   INTEGER NOT NULL,
    buyers_before        INTEGER NOT NULL,
    buyers_after         INTEGER NOT NULL,
    purchased_weight_bps INTEGER NOT NULL,
    up_weight_bps        INTEGER NOT NULL,
    down_weight_bps      INTEGER NOT NULL,
    candidate            TEXT,
    streak               INTEGER NOT NULL,
    rate_before          INTEGER NOT NULL,
    rate_after           INTEGER NOT NULL,
    reason               TEXT
);
CREATE INDEX IF NOT EXISTS purchase_reviews_day ON purchase_reviews(version, day);

-- ===== seed rows (Accounts.system() throws if these are missing) =====
INSERT OR IGNORE INTO accounts(owner_type, owner_id, balance, created_at) VALUES
    ('TREASURY', 'server', 0, 0), ('MINT', 'server', 0, 0),
    ('CASH', 'server', 0, 0), ('MAIL', 'server', 0, 0);
