/*
 * Declares no fields or methods, so an instance conveys nothing beyond its class.
 */
package im.dayi.app.android.manager.event;

public class HardQuestionEvent {
}
