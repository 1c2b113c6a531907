/*
 * Adds nothing to ServiceBinder; the service stays weakly held through serviceRef.
 */
package com.ixlerel.dev6716.app753441;

/**
 * The binder that the audio services return from onBind.
 */
public class SoundboardBinder<S> extends ServiceBinder<S> {

  public SoundboardBinder(S service) {
    super(service);
  }
}
