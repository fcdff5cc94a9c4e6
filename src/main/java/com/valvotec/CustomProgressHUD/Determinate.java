/*
 * Contract for views whose progress is set against a maximum value.
 */
package com.valvotec.CustomProgressHUD;

public interface Determinate {

    public void setProgress(int progress);

    public void setMax(int max);
}
