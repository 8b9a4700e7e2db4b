/*
 * Fills in a worker's API service and mark-active request factory after the worker has been
 * constructed. `create` wraps two providers in an injector. Each `injectMembers` call then takes
 * one value from each provider and passes it to the static setters, which write the worker's
 * fields directly. The setters can also be called on their own with values the caller already has.
 */
package ma4gic4.s741ol9utions.fo4r5eg9ro3und76men7u.se81r0vice.m3ark1_a00c3tive;

import dagger.MembersInjector;

import javax.inject.Provider;

import ma4gic4.s741ol9utions.fo4r5eg9ro3und76men7u.m7agi1c83push.w3eb.ba82se.Ma79g09icP6ush7Api;
import ma4gic4.s741ol9utions.fo4r5eg9ro3und76men7u.m7agi1c83push.w3eb.entity.MarkActiveRequestFactory;

public final class Magi8cP51us9hM9ark9A4ct9i7ve7Up9da60t7e3Worker_MembersInjector implements MembersInjector<Magi8cP51us9hM9ark9A4ct9i7ve7Up9da60t7e3Worker> {
  private final Provider<Ma79g09icP6ush7Api> serviceProvider;

  private final Provider<MarkActiveRequestFactory> markActiveRequestFactoryProvider;

  public Magi8cP51us9hM9ark9A4ct9i7ve7Up9da60t7e3Worker_MembersInjector(
      Provider<Ma79g09icP6ush7Api> serviceProvider,
      Provider<MarkActiveRequestFactory> markActiveRequestFactoryProvider) {
    this.serviceProvider = serviceProvider;
    this.markActiveRequestFactoryProvider = markActiveRequestFactoryProvider;
  }

  public static MembersInjector<Magi8cP51us9hM9ark9A4ct9i7ve7Up9da60t7e3Worker> create(
      Provider<Ma79g09icP6ush7Api> serviceProvider,
      Provider<MarkActiveRequestFactory> markActiveRequestFactoryProvider) {
    return new Magi8cP51us9hM9ark9A4ct9i7ve7Up9da60t7e3Worker_MembersInjector(serviceProvider, markActiveRequestFactoryProvider);
  }

  @Override
  public void injectMembers(Magi8cP51us9hM9ark9A4ct9i7ve7Up9da60t7e3Worker instance) {
    // Each injection calls `get` again, so the provider's scope decides whether workers share one
    // instance or each get a new one. The service is set before the factory.
    injectService(instance, serviceProvider.get());
    injectMarkActiveRequestFactory(instance, markActiveRequestFactoryProvider.get());
  }

  public static void injectService(Magi8cP51us9hM9ark9A4ct9i7ve7Up9da60t7e3Worker instance,
      Ma79g09icP6ush7Api service) {
    // This writes the field directly, so the worker's field must be visible from this package.
    instance.service = service;
  }

  public static void injectMarkActiveRequestFactory(
      Magi8cP51us9hM9ark9A4ct9i7ve7Up9da60t7e3Worker instance,
      MarkActiveRequestFactory markActiveRequestFactory) {
    instance.markActiveRequestFactory = markActiveRequestFactory;
  }
}
