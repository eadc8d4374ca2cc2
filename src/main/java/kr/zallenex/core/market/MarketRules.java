package kr.zallenex.core.market;

/** 판매 세율과 일일 판매 한도. */
public record MarketRules(double sellTaxRate, int dailySellLimit) {}
