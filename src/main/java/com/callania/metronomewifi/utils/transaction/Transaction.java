/*
 * Runs an ordered list of steps, each an asynchronous action paired with a reaction that undoes it
 * and a skipper that can interrupt it. Every action and reaction reports to performedListener,
 * which either starts the next action or, once the transaction is marked finished, walks stepIndex
 * backwards running reactions. Callers add steps with nextStep, the owning Transactor calls start,
 * and reset or skip mark the transaction finished so that the next report rolls back instead of
 * advancing.
 */
package com.callania.metronomewifi.utils.transaction;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Transaction {


    private static class Step {

        public final Action action;

        public final Reaction reaction;

        public final Skipper skipper;

        public Step(
                @NonNull Action action,
                @NonNull Reaction reaction,
                @NonNull Skipper skipper) {
            this.action = action;
            this.reaction = reaction;
            this.skipper = skipper;
        }
    }


    private final Transactor.OnFinishedListener finishListener;
    private final OnCompleteListener completeListener;

    /**
     * Merges each report's params into the shared map, with later keys overwriting earlier ones.
     * Example with three steps where the action of step 1 fails: finished is set and reaction 1
     * runs, leaving index 0. Its success runs reaction 0, leaving index -1. That success ends with
     * finish(false, skipped), or with a restart if reset was requested. A failed reaction stops
     * the unwinding at once.
     */
    private final OnPerformedListener performedListener=
            new OnPerformedListener() {

                @Override
                public void onPerformed(boolean success, Map<String, Object> params) {
                    if (params != null) {
                        getParams().putAll(params);
                    }
                    // Tells a failure detected just below apart from a report arriving after reset
                    // or skip. Only in the first case does a failed result still run the current
                    // step's reaction; in the second, only a successful report runs it.
                    boolean wasFinished = isFinished();

                    // Moving forward: run the next action or complete successfully.
                    if (!isFinished()) {

                        if (success) {
                            incrementStepIndex();
                            if (getStepIndex() >= getSteps().size()) {
                                finish(true, isSkipped());
                                return;
                            } else {
                                getSteps().get(getStepIndex()).action.perform(
                                        Transaction.this,
                                        this);
                                return;
                            }
                        } else {
                            setFinished(true);
                        }
                    }

                    // Rolling back: run reactions of the performed steps in reverse order.
                    if (isFinished()) {

                        // At index -1 every reached step has been undone, and a failed reaction
                        // ends the rollback early; both cases fall through to restart or finish.
                        if (getStepIndex() >= 0 && (!wasFinished || success)) {
                            Step currentStep = getSteps().get(getStepIndex());
                            decrementStepIndex();
                            currentStep.reaction.perform(
                                    Transaction.this,
                                    this);
                        } else if (isReset()) {
                            restart();
                        } else {
                            finish(false, isSkipped());
                        }
                    }
                }
            };

    Transaction(
            @NonNull Transactor.OnFinishedListener finishListener,
            @NonNull OnCompleteListener completeListener) {
        this.finishListener = finishListener;
        this.completeListener = completeListener;
    }

    public interface Action {

        void perform(Transaction transaction, OnPerformedListener listener);
    }

    public interface Reaction {

        void perform(Transaction transaction, OnPerformedListener listener);
    }

    public interface Skipper {

        void perform(Transaction transaction);
    }

    public interface OnPerformedListener {

        void onPerformed(boolean success, @Nullable Map<String, Object> params);
    }

    public interface OnCompleteListener {

        void onComplete(boolean success, boolean skipped);
    }

    /**
     * Kept in the order added. stepIndex points at the step whose action or reaction is in flight.
     */
    private final List<Step> steps= new ArrayList<>();

    private final Map<String, Object> params= new HashMap<>();

    /**
     * Set to 0 by restart. It briefly reaches steps.size() after the last successful action and -1
     * after the first step's reaction.
     */
    private int stepIndex;

    private boolean reset;

    private boolean skipped;

    private boolean finished;

    @Nullable
    public Object getParam(@NonNull String name) {
        return params.get(name);
    }

    public Transaction nextStep(
            @NonNull Action action,
            @NonNull Reaction reaction,
            @NonNull Skipper skipper) {
        Step step= new Step(action, reaction, skipper);
        steps.add(step);
        return this;
    }

    /**
     * Reports completion without calling the finish listener, so the Transactor can end a queued
     * transaction that never started without advancing its queue.
     */
    protected void notifyComplete(boolean success, boolean skipped) {
        completeListener.onComplete(success, skipped);
    }

    /**
     * The current step's skipper is called synchronously after finished is set, so the in-flight
     * action's report starts rollback, and the reset flag then makes the rollback end in a restart
     * from step 0.
     */
    void reset() {
        reset= true;
        setFinished(true);
        if (stepIndex >= 0 && stepIndex < steps.size()) {
            Skipper skipper= steps.get(stepIndex).skipper;
            if (skipper != null) {
                skipper.perform(this);
            }
        }
    }

    /**
     * Same as reset, but the rollback ends with finish(false, true), so the complete listener sees
     * skipped.
     */
    void skip() {
        skipped= true;
        setFinished(true);
        if (stepIndex >= 0 && stepIndex < steps.size()) {
            Skipper skipper= steps.get(stepIndex).skipper;
            if (skipper != null) {
                skipper.perform(this);
            }
        }
    }

    void start() {
        restart();
    }

    private Map<String, Object> getParams() {
        return params;
    }

    private boolean isFinished() {
        return finished;
    }

    private void setFinished(boolean finished) {
        this.finished= finished;
    }

    private int getStepIndex() {
        return stepIndex;
    }

    private int incrementStepIndex() {
        return ++stepIndex;
    }

    private int decrementStepIndex() {
        return --stepIndex;
    }

    private List<Step> getSteps() {
        return steps;
    }

    private boolean isSkipped() {
        return skipped;
    }

    private boolean isReset() {
        return reset;
    }

    /**
     * The caller's complete listener runs before the Transactor's listener, which may immediately
     * start the next queued transaction.
     */
    private void finish(boolean success, boolean skipped) {
        completeListener.onComplete(success, skipped);
        finishListener.onFinished();
    }

    /**
     * An empty step list completes successfully at once. Otherwise the flags are cleared, which
     * also lets a reset transaction run forward again from step 0.
     */
    private void restart() {

        if (steps.isEmpty()) {
            finish(true, false);
        } else {
            stepIndex= 0;
            reset= false;
            skipped= false;
            finished= false;
            steps.get(stepIndex).action.perform(this, performedListener);
        }
    }
}
