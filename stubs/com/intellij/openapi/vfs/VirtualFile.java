// Stand-in of CLion for running the Makefile plug-in outside it: a virtual file, wrapping a local java.io.File.
package com.intellij.openapi.vfs;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Each query here goes to disk at once, while the platform's VFS answers from a snapshot that
 * changes only on refresh.
 */
public final class VirtualFile {
  private final File file;

  VirtualFile(File file) {
    this.file = file.toPath().toAbsolutePath().normalize().toFile();
  }

  File getIoFile() { return file; }

  public String getPath() { return file.getPath().replace(File.separatorChar, '/'); }

  public String getName() { return file.getName(); }

  public boolean isDirectory() { return file.isDirectory(); }

  public VirtualFile getParent() {
    File parent = file.getParentFile();
    return parent == null ? null : new VirtualFile(parent);
  }

  public VirtualFile[] getChildren() {
    File[] files = file.listFiles();
    if (files == null) return new VirtualFile[0];
    return Arrays.stream(files).sorted(Comparator.comparing(File::getName)).map(VirtualFile::new).toArray(VirtualFile[]::new);
  }

  public VirtualFile findChild(String name) {
    File child = new File(file, name);
    return child.exists() ? new VirtualFile(child) : null;
  }

  public boolean exists() { return file.exists(); }

  public Path toNioPath() { return file.toPath(); }

  @Override
  public boolean equals(Object o) { return o instanceof VirtualFile && ((VirtualFile)o).file.equals(file); }

  @Override
  public int hashCode() { return file.hashCode(); }

  @Override
  public String toString() { return "file://" + getPath(); }
}
