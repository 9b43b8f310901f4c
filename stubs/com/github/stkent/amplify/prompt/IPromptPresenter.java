package com.github.stkent.amplify.prompt;

/** Stand-in (amplify is not served): starts the questions of a prompt view. */
public interface IPromptPresenter {
    void start();
}
