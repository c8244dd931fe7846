/*
 * Fakes an editable field in another app: show() builds the node and makes it the input-focused
 * result of findFocus, and its text and selection actions rewrite that node.
 */
package com.talrenia.moghalisdesk;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;

/**
 * Stand-in for another app's focused editable field, which Robolectric lacks: findFocus returns
 * the field shown with show(), whose SET_TEXT and SET_SELECTION actions change its text and
 * selection.
 */
@Implements(AccessibilityService.class)
public class ShadowFocusedField extends ShadowAccessibilityService {
    public static volatile AccessibilityNodeInfo field;

    public static AccessibilityNodeInfo show(String text, int start, int end) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setEditable(true);
        node.setText(text);
        node.setTextSelection(start, end);
        shadowOf(node).setOnPerformActionListener((action, arguments) -> {
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                node.setText(arguments.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
            } else if (action == AccessibilityNodeInfo.ACTION_SET_SELECTION) {
                node.setTextSelection(arguments.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT),
                        arguments.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT));
            }
            return true;
        });
        field = node;
        return node;
    }

    @Implementation
    protected AccessibilityNodeInfo findFocus(int focus) {
        return focus == AccessibilityNodeInfo.FOCUS_INPUT ? field : null;
    }
}
