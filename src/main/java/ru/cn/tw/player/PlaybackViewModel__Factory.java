/*
 * Builds a PlaybackViewModel for Toothpick from the RxLoader and Routable found in the given
 * scope, constructing a new one on every call.
 */
package ru.cn.tw.player;

import ru.cn.mvvm.RxLoader;
import ru.cn.tw.mobile.Routable;

import toothpick.Factory;
import toothpick.Scope;

public final class PlaybackViewModel__Factory implements Factory<PlaybackViewModel> {

  @Override
  public PlaybackViewModel createInstance(Scope scope) {
    // getTargetScope returns the caller's scope unchanged.
    Scope targetScope = getTargetScope(scope);
    PlaybackViewModel playbackViewModel =
        new PlaybackViewModel(targetScope.getInstance(RxLoader.class),
            targetScope.getInstance(Routable.class));
    return playbackViewModel;
  }

  @Override
  public boolean hasScopeAnnotation() {
    return false;
  }

  @Override
  public boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

  @Override
  public Scope getTargetScope(Scope scope) {
    // No scope annotation, so the caller's own scope is used.
    return scope;
  }
}
