/*
 * Gives each thread its own Kryo instance, configured once on that thread's first get and reused
 * afterwards.
 */
package de.nordaza.lindwurm.stellvertreter;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.serializers.DefaultSerializers;
import com.esotericsoftware.kryo.serializers.TaggedFieldSerializer;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import org.objenesis.strategy.StdInstantiatorStrategy;

import java.util.UUID;

/**
 * Kryo is not thread safe, so every thread gets one of its own. Classes need no registration and
 * are written by their tagged fields, UUIDs by Kryo's own serializer; FM2 has no no-arg
 * constructor.
 */
public class KryoProvider {

  private final ThreadLocal<Kryo> kryos = ThreadLocal.withInitial( () -> {
    Kryo kryo = new Kryo();
    kryo.setRegistrationRequired( false );
    // TaggedFieldSerializer writes only fields annotated with a tag, so untagged fields are not
    // stored.
    kryo.setDefaultSerializer( TaggedFieldSerializer.class );
    kryo.addDefaultSerializer( UUID.class, DefaultSerializers.UUIDSerializer.class );
    // The default strategy calls a no-arg constructor where there is one; otherwise Objenesis
    // builds the object without running any constructor.
    kryo.setInstantiatorStrategy( new DefaultInstantiatorStrategy( new StdInstantiatorStrategy() ) );
    return kryo;
  } );

  public Kryo get() {
    return kryos.get();
  }
}
