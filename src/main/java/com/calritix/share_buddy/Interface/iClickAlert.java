/*
 * Reports which of an alert's two buttons was pressed: On_Ok or On_cancel.
 */
package com.calritix.share_buddy.Interface;

public interface iClickAlert {
    void On_Ok();
    void On_cancel();
}
