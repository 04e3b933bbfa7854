/*
 * Wraps one Kafka profile: it builds a KafkaConfig and uses an admin client pool for cluster and
 * topic queries. A single lazily created producer is shared by all sends, and fetches go through
 * the consumer registry. The schema registry client and SchemaRegistry are memoized and built on
 * first use; the registry works only when schema.registry.url is configured. Sends wait for the
 * broker within the config timeout and wrap failures in RuntimeException. destroy shuts the admin
 * pool and closes the producer, and a later send creates a fresh one.
 */
package com.zenrelor.agent.kafka;

import com.google.common.base.Suppliers;
import com.zenrelor.agent.config.Configuration;
import com.zenrelor.agent.config.ServiceProfile;
import com.zenrelor.agent.kafka.avro.KafkaAvroHelper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.TopicListing;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.util.Assert;

public class KafkaConnectionProfile extends ServiceProfile implements DisposableBean {

  private static final Logger LOG = LoggerFactory.getLogger(KafkaConnectionProfile.class);
  private final KafkaConfig config;
  private final AdminClientAware adminClientPool;
  /**
   * Field initializers run before the constructor body, so this supplier exists when it is passed
   * to KafkaConfig. The client itself is built on first get, by which time config is assigned.
   */
  private final Supplier<ZenrelorSchemaRegistryClient> schemaRegistryClientSupplier = Suppliers.memoize(this::createSchemaRegistryClient);
  private final Supplier<SchemaRegistry> schemaRegistrySupplier;
  private final KafkaAvroHelper avroHelper;
  private final KafkaMessageLogger messageLogger;
  private final ConsumerRegistry<ZenrelorKafkaConsumer<Object, Object>> consumers;
  /**
   * Null until the first getProducer call and again after destroy; guarded by this object's lock.
   */
  private Producer<Object, Object> producer;

  public KafkaConnectionProfile(
      String name,
      Configuration config,
      ClassLoader classLoader,
      ConsumerRegistry<ZenrelorKafkaConsumer<Object, Object>> consumers
  ) {
    super(name, config);
    this.config = new KafkaConfig(config, classLoader, schemaRegistryClientSupplier);
    // Runs during construction, before schemaRegistrySupplier, avroHelper, messageLogger and
    // consumers are set, so an override of newAdminClientPool must not rely on them.
    adminClientPool = newAdminClientPool(this.config);
    LOG.info("Kafka profile [{}] {} schema registry configured", name, this.config.usesSchemaRegistry() ? "with" : "without");
    // The check sits inside the supplier, so a profile without schema.registry.url is still built
    // and fails only when getSchemaRegistry is called.
    this.schemaRegistrySupplier = Suppliers.memoize(() -> {
      if (!this.config.usesSchemaRegistry()) {
        throw new SchemaRegistryNotConfigured("Schema registry is not configured for kafka profile [" + name + "]");
      }
      return new SchemaRegistryImpl(schemaRegistryClientSupplier.get());
    });
    this.avroHelper = new KafkaAvroHelper(this);
    this.messageLogger = new KafkaMessageLogger(avroHelper, LOG);
    this.consumers = consumers;
  }

  private ZenrelorSchemaRegistryClient createSchemaRegistryClient() {
    return ZenrelorSchemaRegistryClient.create(config.getProperties());
  }

  /**
   * Each cluster lookup waits up to the config timeout, and any failure is rethrown as
   * RuntimeException. Creating the producer here makes producer config errors show at connect
   * rather than at the first send.
   */
  public KafkaCluster connect() {
    return adminClientPool.withAdminClient(adminClient -> {
      try {
        DescribeClusterResult result = adminClient.describeCluster();
        KafkaCluster cluster = new KafkaCluster();
        cluster.setId(
            result.clusterId().get(config.getTimeoutMillis(), TimeUnit.MILLISECONDS)
        );
        cluster.setControllerNode(
            result.controller().get(config.getTimeoutMillis(), TimeUnit.MILLISECONDS).idString()
        );
        // The clusterId future has already completed above, so this get returns at once.
        LOG.info("AdminClient: cluster {}", result.clusterId().get());
        // eager initialize producer
        getProducer();
        return cluster;
      } catch (InterruptedException | ExecutionException | TimeoutException e) {
        throw new RuntimeException(e);
      }
    });
  }

  public List<Topic> listTopics() {
    return adminClientPool.withAdminClient(adminClient -> {
      try {
        ListTopicsResult result = adminClient.listTopics();
        Collection<TopicListing> topics = result.listings().get(config.getTimeoutMillis(), TimeUnit.MILLISECONDS);
        LOG.info("AdminClient: returned {} topic(s).", topics.size());
        return topics.stream()
            .map(topic -> new Topic(topic.name(), 0)) // 0 partition count, listTopics does not provide it
            .collect(Collectors.toList());
      } catch (InterruptedException | ExecutionException | TimeoutException e) {
        throw new RuntimeException(e);
      }
    });
  }

  /**
   * Zero messages return empty metadata without creating the producer, more than one is refused,
   * and a single message is sent and awaited synchronously.
   */
  public KafkaRecordMetadata send(String topic, KafkaMessages messages) {
    if (messages.size() == 0) {
      return new KafkaRecordMetadata();
    } else if (messages.size() > 1) {
      throw new RuntimeException("Batch send is not supported");
    } else {
      ProducerRecord<Object, Object> record = makeProducerRecord(topic, messages);
      Future<RecordMetadata> future = getProducer().send(record);
      RecordMetadata r = awaitOrFail(future);
      Assert.notNull(r, "RecordMetadata is null?");
      LOG.debug("Sent {} message(s) to Kafka.", messages.size());
      return new KafkaRecordMetadata(r);
    }
  }

  /**
   * Every message is handed to the producer first and awaited afterwards, so the batch travels
   * together. Each one is reported by its index as sent or failed; one failure does not stop the
   * others.
   */
  public KafkaBatchSendResponse sendBatch(String topic, KafkaBatchSendRequest request) {
    List<KafkaBatchSendRequest.Message> messages = request.messages() == null ? List.of() : request.messages();
    List<Future<RecordMetadata>> futures = new ArrayList<>();
    // Each message becomes a one-record KafkaMessages that shares the request's key and value
    // types, schema ids and partition, so makeProducerRecord treats it like a single send.
    for (KafkaBatchSendRequest.Message msg : messages) {
      KafkaMessage m = new KafkaMessage();
      m.keyType = request.keyType();
      m.keySchemaId = request.keySchemaId();
      m.key = msg.key();
      m.valueType = request.valueType();
      m.valueSchemaId = request.valueSchemaId();
      m.value = msg.value();
      m.headers = msg.headers();
      KafkaMessages one = new KafkaMessages();
      one.setPartition(request.partition());
      one.setRecords(List.of(m));
      // A synchronous throw from send is stored as a failed future, which keeps futures aligned by
      // index with messages.
      try {
        futures.add(getProducer().send(makeProducerRecord(topic, one)));
      } catch (RuntimeException e) {
        futures.add(CompletableFuture.failedFuture(e));
      }
    }
    List<KafkaBatchSendResponse.SuccessfulMessage> successful = new ArrayList<>();
    List<KafkaBatchSendResponse.FailedMessage> failed = new ArrayList<>();
    // Each get waits for its own timeout, so the loop can take up to the message count times the
    // timeout.
    for (int i = 0; i < futures.size(); i++) {
      try {
        successful.add(new KafkaBatchSendResponse.SuccessfulMessage(i, messages.get(i).key(), awaitOrFail(futures.get(i))));
      } catch (RuntimeException e) {
        // awaitOrFail wraps ExecutionException in RuntimeException, so the producer's exception is
        // two causes deep; a send that threw synchronously comes back as its original exception. A
        // timeout keeps the wrapper, whose message is the TimeoutException's toString.
        Throwable cause = e.getCause() instanceof ExecutionException ? e.getCause().getCause() : e;
        failed.add(new KafkaBatchSendResponse.FailedMessage(i, cause.getMessage() != null ? cause.getMessage() : cause.toString()));
      }
    }
    LOG.debug("Sent {} of {} message(s) to Kafka.", successful.size(), messages.size());
    return new KafkaBatchSendResponse(successful, failed);
  }

  /**
   * Only the first record is read, and a null partition leaves the choice to the producer's
   * partitioner. A STRING key or value with a schema id is wrapped as KafkaProtobufMessage; other
   * values pass through unchanged.
   */
  private ProducerRecord<Object, Object> makeProducerRecord(String topic, KafkaMessages messages) {
    Integer partition = messages.getPartition();
    KafkaMessage m = messages.getRecords().get(0);
    Object key = ((m.keySchemaId != null) && m.keyType == KafkaDataFormat.STRING) ?
      new KafkaProtobufMessage((String) m.getKey(), m.keySchemaId) : m.getKey();
    Object value = ((m.valueSchemaId != null) && m.valueType == KafkaDataFormat.STRING) ?
      new KafkaProtobufMessage((String) m.getValue(), m.valueSchemaId) : m.getValue();
    messageLogger.logProducerMessage(topic, partition, m);
    return new ProducerRecord<>(topic, partition, key, value, makeHeaders(m.getHeaders()));
  }

  /**
   * Creates internal Kafka headers
   * Only UTF-8 charset is supported
   *
   * @param headers - key-value pairs in form <String,List<String>>
   * @return Kafka headers
   */
  private Headers makeHeaders(Map<String, List<String>> headers) {
    // Each value in a key's list becomes its own header in list order, so one key may repeat, and
    // a null value gives a header with null bytes. A null or empty map yields an empty header set.
    RecordHeaders ret = new RecordHeaders();
    if (headers != null && !headers.isEmpty()) {
      for (Map.Entry<String, List<String>> e : headers.entrySet()) {
        for (String v : e.getValue()) {
          byte[] value = v == null ? null : v.getBytes(StandardCharsets.UTF_8);
          ret.add(e.getKey(), value);
        }
      }
      return ret;
    } else {
      return ret;
    }
  }

  /**
   * Waits up to the config timeout; every failure is rethrown as RuntimeException with the
   * original exception as the cause.
   */
  private <T> T awaitOrFail(Future<T> f) {
    try {
      return f.get(config.getTimeoutMillis(), TimeUnit.MILLISECONDS);
    } catch (InterruptedException | ExecutionException | TimeoutException e) {
      if (e instanceof InterruptedException) {
        // restore interruption flag
        Thread.currentThread().interrupt();
      }
      throw new RuntimeException(e);
    }
  }

  /**
   * Factory methods a subclass can override; both receive the fully built KafkaConfig.
   */
  protected AdminClientAware newAdminClientPool(KafkaConfig config) {
    return new AdminClientPool(config);
  }

  protected Producer<Object, Object> newProducer(KafkaConfig config) {
    return new KafkaProducer<>(config.getProducerConfig());
  }

  /**
   * Synchronized together with destroy, so two threads never build two producers and no producer
   * is created while one is being closed.
   */
  private synchronized Producer<Object, Object> getProducer() {
    if (producer == null) {
      producer = newProducer(config);
      Assert.notNull(producer, "newProducer() returned null");
    }
    return producer;
  }

  public SchemaRegistry getSchemaRegistry() {
    return schemaRegistrySupplier.get();
  }

  KafkaConfig getConfig() {
    return this.config;
  }

  @Override
  synchronized public void destroy() {
    // The pool is shut down only if it implements DisposableBean; a failure is logged so that the
    // producer is still closed.
    if (adminClientPool instanceof DisposableBean) {
      try {
        ((DisposableBean) adminClientPool).destroy();
      } catch (Exception e) {
        LOG.warn("AdminClientPool shutdown failed: " + e.toString());
      }
    }
    if (producer != null) {
      producer.close();
      producer = null;
    }
  }

  @Nonnull
  public FetchMessagesResponse fetchMessages(@Nonnull FetchMessagesRequest req) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Fetching messages for {}", req);
    }
    // A flow with no registered consumer yet gets an empty page with hasMore false rather than an
    // error.
    ZenrelorKafkaConsumer<Object, Object> consumer = consumers.getByFlowId(req.flowId());
    if (consumer == null) {
      LOG.info("Consumer is not ready for {}, returning empty result", req);
      return new FetchMessagesResponse(List.of(), false);
    }
    // Polls with a fixed three-second wait, passing the caller's last seen offsets and requested
    // count, and gets back the records plus whether more remain.
    Pair<List<ConsumerRecord<Object, Object>>, Boolean> recordsAndEndOffsets =
      consumer.pollAndCheckMore(req.lastSeenOffsets(), req.count(), Duration.ofSeconds(3));
    List<ConsumerRecord<Object, Object>> records = recordsAndEndOffsets.getLeft();
    Boolean hasMore = recordsAndEndOffsets.getRight();
    // Records from different partitions are merged into one list ordered by timestamp.
    List<KafkaRecord> batch = records.stream()
      .map(this::toKafkaRecord)
      .sorted(Comparator.comparing(KafkaRecord::timestamp))
      .toList();
    FetchMessagesResponse resp = new FetchMessagesResponse(batch, hasMore);
    if (resp.records().isEmpty()) {
      LOG.debug("No messages retrieved, hasMore={}", resp.hasMore());
    } else {
      LOG.info("Fetched {} message(s) [{}], hasMore={}",
        resp.records().size(),
        KafkaMessageLogger.toPartitionOffsetString(resp.records()),
        resp.hasMore()
      );
    }
    return resp;
  }

  List<KafkaRecord> poll(ZenrelorKafkaConsumer<Object, Object> consumer, java.time.Duration timeout) {
    // Unlike fetchMessages, records keep the order returned by the consumer and are not sorted.
    ConsumerRecords<?, ?> batch = consumer.poll(timeout);
    if (batch.isEmpty()) {
      return List.of();
    }
    return StreamSupport.stream(batch.spliterator(), /*parallel*/false)
      .map(this::toKafkaRecord)
      .toList();
  }

  /**
   * Looks up a schema for the value and the key, builds the record and logs it; both fetchMessages
   * and poll use it.
   */
  private KafkaRecord toKafkaRecord(ConsumerRecord<?, ?> record) {
    String valueSchema = avroHelper.tryFindSchema(record.value());
    String keySchema = avroHelper.tryFindSchema(record.key());
    KafkaRecord r = new KafkaRecord(record, keySchema, valueSchema);
    messageLogger.logConsumerMessage(record.topic(), record.partition(), r);
    return r;
  }
}
