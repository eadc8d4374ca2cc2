/*
 * Status labels carried in the state field of each PregenPolicy decision.
 */
package kr.zallenex.core.pregen;

public enum PregenState {
    OFF,
    NOT_INSTALLED,
    WAITING_PLAYERS,
    READY,
    RUNNING,
    PAUSED_OCCUPIED,
    PAUSED_DISK,
    HELD,
    MANUAL,
    BORDER_REACHED,
    ALL_DONE,
    ERROR
}
