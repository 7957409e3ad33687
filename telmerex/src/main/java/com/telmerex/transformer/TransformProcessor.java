/*
 * Runs one item file through parsing and transformation. The Transformer is created by class name,
 * and the file bytes come from the supplied reader function and are decoded. They are parsed by
 * TCDLParser into a tag map, then passed to the transformer's startProcessingItem and then
 * assembleContent with one fresh TransformContext. The encoded result goes to the supplied writer,
 * in a "transformed" directory beside the input under the same file name.
 */
package com.telmerex.transformer;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Main transformer processor.
 */

@SuppressWarnings("WeakerAccess")
public class TransformProcessor {

  private static final String OUTPUT_DIR = "transformed";
  protected static final String DEFAULT_CLASS_NAME = "com.telmerex.transformer.ASPDotNETTransformer";

  private Transformer transformer = null;

  public TransformProcessor() throws TCDLTransformerException {
    this(DEFAULT_CLASS_NAME);
  }

  public TransformProcessor(String transformerClassName) throws TCDLTransformerException {
    this.transformer = getTransformer(transformerClassName);
  }

  /**
   * Needs a class with an accessible no-argument constructor. The three reflective failures are
   * wrapped in TCDLTransformerException, while a class that is not a Transformer fails the cast
   * with an unwrapped ClassCastException.
   */
  public static Transformer getTransformer(String transformerClassName) throws TCDLTransformerException {
    try {
      Class transformerClass = Class.forName(transformerClassName);
      return (Transformer) transformerClass.newInstance();
    } catch (ClassNotFoundException e) {
      throw new TCDLTransformerException("ClassNotFoundException; Could not instantiate Transformer: " +
          transformerClassName, e);
    } catch (IllegalAccessException e) {
      throw new TCDLTransformerException("IllegalAccessException; Could not instantiate Transformer: " +
          transformerClassName, e);
    } catch (InstantiationException e) {
      throw new TCDLTransformerException("InstantiationException; Could not instantiate Transformer: " +
          transformerClassName, e);
    }
  }

  public File transformItem(File transformFile, String charsetName,
                            Function<File,byte[]> fileReader, BiConsumer<File,byte[]> fileWriter) throws TCDLTransformerException {
    // Example: /work/in/page.aspx becomes /work/in/transformed/page.aspx; a relative path is made
    // absolute against the working directory.
    File resultFile = transformFile.toPath().resolveSibling(OUTPUT_DIR).resolve(transformFile.getName()).toAbsolutePath().toFile();
    try {
      if (charsetName != null) {
         // Input is decoded and output encoded with charsetName. An unknown name raises
         // UnsupportedEncodingException, caught below as IOException.
         String itemFile = new String(fileReader.apply(transformFile), charsetName);
         fileWriter.accept(resultFile,assembleContent(itemFile).getBytes(charsetName));
      } else {
        // Without a charset, both decoding and encoding use the platform default charset.
        String itemFile = new String(fileReader.apply(transformFile));
        fileWriter.accept(resultFile,assembleContent(itemFile).getBytes());
      }
      return resultFile;
    } catch (IOException e) {
      throw new TCDLTransformerException("Error transforming item " + transformFile.getName() + " into " + resultFile.getName(),  e);
    }
  }

  private String assembleContent(String itemFile) throws TCDLTransformerException {
    // The same context object goes to both transformer calls, so whatever startProcessingItem
    // records in it is available to assembleContent.
    TransformContext transformContext = new TransformContext();
    StringBuffer body = processItem(itemFile, transformContext);
    return transformer.assembleContent(body, transformContext).toString(); //This is the transformed, "processed" item
  }

  public File transformItem(File transformFile,
                            Function<File,byte[]> fileReader, BiConsumer<File,byte[]> fileWriter) throws TCDLTransformerException {
    return transformItem(transformFile, null, fileReader, fileWriter);
  }

  private StringBuffer processItem(String inputItem, TransformContext transformContext) throws TCDLTransformerException {
    // A new parser, and so a newly compiled pattern, is created for every item.
    TCDLParser parser = new TCDLParser(inputItem);
    TreeMap dataModel = parser.buildDataModel(inputItem);
    return transformer.startProcessingItem(inputItem, dataModel, transformContext);
  }

}
