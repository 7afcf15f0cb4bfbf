/*
 * One timed event with a start, an end, a level and a team flag, plus helpers that give a duration
 * that is never negative. AddEvent and GetTimeStampLastEvent compare levels against the constants
 * here.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

//------------------------------------------------------------------------------

public class TTBEvent {
    public final static int cEventPause = 0;
    public final static int cEventBereit = 1;
    public final static int cEventArbeit = 2;
    public final static int cEventFahrt = 3;
    public final static int cEventUnbZeit = 4;

    public long Von;
    public long Bis;
    public int Level;
    public boolean Team;

    public static long GetDauer(long aVon, long aBis) {
        // A reversed or empty span gives 0 instead of a negative value: 300 to 200 gives 0, and
        // 200 to 300 gives 100.
        if (aBis > aVon)
            return aBis - aVon;
        else return 0;
    }

    public static long GetEventDauer(TTBEvent aEvent) {
        // Applies the same rule to the event's Von and Bis; a null event throws
        // NullPointerException.
        if (aEvent.Bis > aEvent.Von)
            return aEvent.Bis - aEvent.Von;
        else return 0;
    }

    public TTBEvent(long aBeginn, long aEnde, int aLevel, boolean aTeam) {
        Von = aBeginn;
        Bis = aEnde;
        Level = aLevel;
        Team = aTeam;
    }
}
