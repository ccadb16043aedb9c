/*
 * Repeating task for MainActivity whose mode picks one of three loops, each reposting itself on
 * the activity's mainHandler at the end of run. Mode 0 checks for a new account notice every 500
 * ms. Mode 1 advances the simulation clock every 200 ms and may start a circuit refresh. Any other
 * mode runs a 17 ms pass that flips the visible toggle group of qualifying components by their
 * absolute current, keeping per-component timing in the activity's lookupCache between ticks.
 */
package com.zalvaro.laboratory.ui;

import com.zalvaro.laboratory.model.ComponentModel;
import com.zalvaro.laboratory.parser.FunctionalLayer;
import com.zalvaro.laboratory.parser.LayerFuncType;
import com.zalvaro.laboratory.parser.TerminalType;
import com.zalvaro.laboratory.service.AccountManager;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MainRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                String notice = AccountManager.noticeMessage;
                // A null notice, or the same text as the last one shown, shows nothing; lastNotice
                // is set before the dialog is built, so one notice yields one dialog although this
                // check runs every 500 ms.
                if (notice != null && !Intrinsics.areEqual(notice, activity.lastNotice)) {
                    activity.lastNotice = notice;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("\u63d0\u793a");
                    builder.setMessage(notice);
                    MainDialogListener positiveListener = new MainDialogListener(activity, 4);
                    builder.setPositiveButton("\u786e\u5b9a", positiveListener);
                    builder.setOnDismissListener(new MainCancelListener(activity));
                    builder.show();
                }
                // Reposts whether or not a dialog appeared, so polling keeps going.
                activity.mainHandler.postDelayed(this, 500L);
                return;
            }
            case 1: {
                // simTime grows by 0.2 on every tick, even when no refresh starts.
                double time = activity.simTime += 0.2d;
                // The refreshing flag allows one refresh launched from here at a time; a tick that
                // finds it set skips the launch but still advances time, so if the refresh started
                // at 0.2 is still busy at 0.4, the next launch receives 0.6 or later, never 0.4.
                if (!activity.refreshing) {
                    activity.refreshing = true;
                    RefreshCircuitGuardedKt.launchRefreshCircuitGuarded(activity, time);
                }
                activity.mainHandler.postDelayed(this, 200L);
                return;
            }
            // changed and switchedToAlternate gather results over all components, so the canvas
            // redraws and the sound plays at most once per tick.
            default: {
                long now = System.currentTimeMillis();
                boolean changed = false;
                boolean switchedToAlternate = false;
                for (ComponentModel model : activity.components) {
                    List<FunctionalLayer> nodeTerminals = new ArrayList<>();
                    for (FunctionalLayer layer : model.getFunctionalLayers()) {
                        if (layer.getFuncType() == LayerFuncType.TERMINAL
                                && layer.getTerminalType() == TerminalType.NODE
                                && !StringsKt.startsWith(layer.getOriginalName(), "bdh", false)) {
                            nodeTerminals.add(layer);
                        }
                    }
                    List<FunctionalLayer> childTerminals = new ArrayList<>();
                    for (FunctionalLayer layer : model.getFunctionalLayers()) {
                        if (layer.getFuncType() == LayerFuncType.CHILD_TERMINAL) {
                            childTerminals.add(layer);
                        }
                    }
                    // Only components with exactly two NODE terminal layers, ignoring those whose
                    // original name starts with "bdh" (case-sensitive), and more than two child
                    // terminals are toggled.
                    if (nodeTerminals.size() == 2 && childTerminals.size() > 2) {
                        double currentAbs = model.getCurrentAbs();
                        List<FunctionalLayer> toggleLayers = model.getToggleLayers();
                        if (!toggleLayers.isEmpty()) {
                            // First layer of toggle group 0
                            FunctionalLayer baseLayer = null;
                            for (FunctionalLayer layer : toggleLayers) {
                                Integer group = layer.getToggleGroup();
                                if (group != null && group.intValue() == 0) {
                                    baseLayer = layer;
                                    break;
                                }
                            }
                            Integer baseGroupValue;
                            int baseGroup;
                            // The base layer is picked only when its group is 0, so baseGroup is 0
                            // whether or not such a layer exists.
                            if (baseLayer != null && (baseGroupValue = baseLayer.getToggleGroup()) != null) {
                                baseGroup = baseGroupValue;
                            } else {
                                baseGroup = 0;
                            }
                            // First layer of any other toggle group
                            FunctionalLayer alternateLayer = null;
                            // The alternate group is that of the first layer whose group is set
                            // and not 0; with none, the component gets no state entry and is never
                            // toggled.
                            for (FunctionalLayer layer : toggleLayers) {
                                if (layer.getToggleGroup() == null) {
                                    continue;
                                }
                                Integer group = layer.getToggleGroup();
                                if (group == null || group.intValue() != 0) {
                                    alternateLayer = layer;
                                    break;
                                }
                            }
                            if (alternateLayer != null) {
                                Integer alternateGroupValue = alternateLayer.getToggleGroup();
                                if (alternateGroupValue != null) {
                                    int alternateGroup = alternateGroupValue;
                                    LinkedHashMap states = activity.lookupCache;
                                    // Entries are keyed by component id and persist across ticks;
                                    // a component seen for the first time starts in WAITING_HIGH
                                    // with its timer at now and is forced to the base group.
                                    StateEntry toggle = (StateEntry) states.get(model.getId());
                                    if (toggle == null) {
                                        toggle = new StateEntry();
                                        toggle.state = MainActivity.VState.WAITING_HIGH;
                                        toggle.timestamp = now;
                                        states.put(model.getId(), toggle);
                                        if (model.getVisibleToggleGroup() != baseGroup) {
                                            model.setVisibleToggleGroup(baseGroup);
                                            changed = true;
                                        }
                                    }
                                    // In WAITING_HIGH the base group holds for at least
                                    // toggleHoldMillis, after which a tick with currentAbs above
                                    // currentThreshold switches to the alternate and enters HIGH,
                                    // while a tick at or below it restarts the timer. In HIGH the
                                    // alternate holds for the same time, then the base group
                                    // returns unconditionally.
                                    boolean aboveThreshold = currentAbs > activity.currentThreshold;
                                    long elapsed = now - toggle.timestamp;
                                    long hold = activity.toggleHoldMillis;
                                    // Example with a 500 ms hold and an entry made at t = 0: base
                                    // stays until t = 500; if currentAbs first exceeds the
                                    // threshold at t = 510, the alternate shows until about t =
                                    // 1010, then base returns and cannot switch again before about
                                    // t = 1510.
                                    if (toggle.state == MainActivity.VState.WAITING_HIGH) {
                                        if (elapsed < hold) {
                                            if (model.getVisibleToggleGroup() != baseGroup) {
                                                model.setVisibleToggleGroup(baseGroup);
                                                changed = true;
                                            }
                                            // continue skips the timestamp update below, so the
                                            // timer keeps counting from the start of the phase.
                                            continue;
                                        }
                                        if (!aboveThreshold) {
                                            toggle.timestamp = now;
                                            continue;
                                        }
                                        if (model.getVisibleToggleGroup() != alternateGroup) {
                                            model.setVisibleToggleGroup(alternateGroup);
                                            changed = true;
                                            // Set only when the visible group actually changes, so
                                            // a component already showing its alternate does not
                                            // replay the sound.
                                            switchedToAlternate = true;
                                        }
                                        toggle.state = MainActivity.VState.HIGH;
                                    } else {
                                        if (elapsed < hold) {
                                            if (model.getVisibleToggleGroup() != alternateGroup) {
                                                model.setVisibleToggleGroup(alternateGroup);
                                                changed = true;
                                                switchedToAlternate = true;
                                            }
                                            continue;
                                        }
                                        if (model.getVisibleToggleGroup() != baseGroup) {
                                            model.setVisibleToggleGroup(baseGroup);
                                            changed = true;
                                        }
                                        toggle.state = MainActivity.VState.WAITING_HIGH;
                                    }
                                    // Both completed transitions restart the timer for the next
                                    // phase.
                                    toggle.timestamp = now;
                                }
                            }
                        }
                    }
                }
                // Redraws only when some visible group changed, not on every 17 ms tick.
                if (changed) {
                    activity.canvasView.invalidate();
                }
                if (switchedToAlternate) {
                    // Catching here keeps a playback exception from leaving run, which would also
                    // skip the repost below and end this loop.
                    try {
                        activity.soundManager.playSound("lin");
                    } catch (Exception e) {
                        // Playback failures are ignored.
                    }
                }
                activity.mainHandler.postDelayed(this, 17L);
                return;
            }
        }
    }
}
