/*
 * Spring factory bean that builds a JDK proxy for an interface, sending each call to a randomly
 * chosen delegate from a fixed list. On shutdown it destroys each delegate that is itself
 * disposable.
 */
package com.zenrelor.agent.http;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;

public class RandomBalancingProxyFactoryBean<T> implements FactoryBean<T>, DisposableBean {
	private static final Logger LOG = LoggerFactory.getLogger(RandomBalancingProxyFactoryBean.class);

	/**
	 * Must be an interface, since JDK proxies only implement interfaces.
	 */
	private final Class<? extends T> clazz;
	private final List<? extends T> delegates;

	public RandomBalancingProxyFactoryBean(Class<? extends T> clazz, List<? extends T> delegates) {
		this.clazz = clazz;
		this.delegates = delegates;
	}

	@Override
	public T getObject() {
		// Each call goes to a randomly chosen delegate.
		return clazz.cast(Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[]{clazz}, (proxy, method, args) -> {
					// Picked uniformly on every call; an empty delegate list makes nextInt throw.
					final T delegate = delegates.get(ThreadLocalRandom.current().nextInt(delegates.size()));
					try {
						return method.invoke(delegate, args);
					} catch (InvocationTargetException e) {
						// Unwraps the reflective wrapper so callers see the delegate's own
						// exception.
						throw e.getTargetException();
					}
				}));
	}

	@Override
	public Class<?> getObjectType() {
		return clazz;
	}

	@Override
	public boolean isSingleton() {
		// Each lookup builds a new proxy over the same delegates.
		return false;
	}

	@Override
	public void destroy() throws Exception {
		for (T delegate : delegates) {
			if (!(delegate instanceof DisposableBean)) {
				continue;
			}
			DisposableBean disposable = (DisposableBean) delegate;
			try {
				disposable.destroy();
			} catch (Exception e) {
				// A failing delegate is logged, and the remaining delegates are still destroyed.
				LOG.warn("Failure during destroying of delegate {}", delegate, e);
			}
		}
	}
}
