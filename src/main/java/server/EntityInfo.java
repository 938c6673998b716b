/*
 * Pairs an entity's key/value data with its file list and serialises both in binary form, the
 * key/value set first. read must follow the same order.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One entity as a cluster master hands it to a restoring member: its backup key/value data and the
 * files that belong to it.
 */
public class EntityInfo {
  public KVSet kvsEntity;
  public FileInfoSet fis;

  /**
   * An unknown entity: no data and no files.
   */
  public EntityInfo() {
    // Empty sets rather than nulls, so code using an unknown entity can read both fields without
    // checks.
    this(new KVSet(), new FileInfoSet());
  }

  public EntityInfo(KVSet kvsEntity, FileInfoSet fis) {
    this.kvsEntity = kvsEntity;
    this.fis = fis;
  }

  public static EntityInfo read(DataInputStream s) throws IOException {
    KVSet kvsEntity = KVSet.read(s);
    FileInfoSet fis = FileInfoSet.read(s);
    return new EntityInfo(kvsEntity, fis);
  }

  public void write(DataOutputStream s) throws IOException {
    kvsEntity.write(s);
    fis.write(s);
  }
}
