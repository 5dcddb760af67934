/*
 * Plain event object holding a flag for whether an alarm time changed, plus a name.
 */
package co.almenia.mar.model;

public class AlarmChangeEvent {
    public boolean isAlarmTimeChanged;
    public String name;
}
