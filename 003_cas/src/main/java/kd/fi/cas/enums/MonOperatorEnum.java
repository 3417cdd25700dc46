/*
 * Lists the operations for the fund monitoring service; each constant's name is its identifier and
 * there is no separate code.
 */
package kd.fi.cas.enums;

/**
 * 资金监控(mon)服务的操作
 */
public enum MonOperatorEnum {
    synBankJournal,
    synDeleteBankJournal,
    initUpdateAccountBalance,
    deinitUpdateAccountBalance,
    manulaSynBankJournal,
    manulaDeleteBankJournal
}
