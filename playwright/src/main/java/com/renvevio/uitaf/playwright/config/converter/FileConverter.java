package com.renvevio.uitaf.playwright.config.converter;

import com.renvevio.pom.config.converter.Converter;

import java.io.File;

/**
 * Converts string value to the File object.
 */
public class FileConverter implements Converter<File> {
  @Override
  public File convert(String s) {
    // A null string throws NullPointerException; an empty string gives an empty path.
    return new File(s);
  }
}
