/*
 * Resolves each destination name to a RabbitMQ JMS RMQDestination, created by class name from the
 * thread context class loader and configured through Spring bean binding. The same name serves as
 * the JMS destination name, the AMQP queue name and the routing key, with amqp enabled and the
 * exchange name set to an empty string. The session and the pubSubDomain flag are not consulted.
 */
package com.zenrelor.agent.jms;

import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Session;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.jms.support.destination.DestinationResolver;
import org.springframework.validation.DataBinder;

public class RMQDestinationResolver implements DestinationResolver {
  private static String RMQ_DESTINATION = "com.rabbitmq.jms.admin.RMQDestination";

  @Override
  public Destination resolveDestinationName(Session session, String destinationName, boolean pubSubDomain) throws JMSException {
    try {
      // The class is loaded on every call, so the RabbitMQ JMS client must be visible to the
      // context class loader of whichever thread resolves destinations. If it is not,
      // ClassNotFoundException is rethrown unchecked.
      Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(RMQ_DESTINATION);

      Map<String, Object> props = new HashMap<>();
      props.put("destinationName", destinationName);
      props.put("amqp", true);
      props.put("amqpQueueName", destinationName);
      props.put("amqpExchangeName", "");
      props.put("amqpRoutingKey", destinationName);

      var bean = BeanUtils.instantiateClass(clazz);
      var binder = new DataBinder(bean);
      binder.initBeanPropertyAccess();
      binder.bind(new MutablePropertyValues(props));

      // A property the class rejects, such as a type mismatch, stops resolution, and the binding
      // result is included in the message.
      if (binder.getBindingResult().hasErrors()) {
        throw new RuntimeException("Failed to configure: " + RMQ_DESTINATION + ". " + binder.getBindingResult().toString());
      }

      return (Destination) bean;
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }
}
