/*
 * Streams the rows of a delimited file as maps from column name to cell. The constructor reads the
 * header at once, and each iterator then pulls the remaining records from the one shared reader.
 * Rows are consumed as they are read, so a second iteration, or two iterators used together, see
 * only what is left.
 */
package org.selrizo.io.aux;

import au.com.bytecode.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import lombok.SneakyThrows;

import org.selrizo.common.GradeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Table implements Iterable<Map<String, String>>
{
  private final static Logger log = LoggerFactory.getLogger(Table.class);

  private List<String> columns;

  private CSVReader reader;

  @SneakyThrows
  Table(Csv csv, InputStream stream)
  {
    this.columns = new ArrayList<>();

    reader = new CSVReader(new InputStreamReader(stream,
        csv.encoding()), csv.delimiter(), csv.quote());

    // The first record is the header; names are made URI-safe because they become predicate names.
    // An empty stream has no header, and so no columns and no rows.
    String[] header = reader.readNext();
    for (String name : header == null ? new String[0] : header)
      columns.add(urisafe(name));
  }

  @Override
  public Iterator<Map<String, String>> iterator()
  {
    return new RowIterator();
  }

  class RowIterator implements Iterator<Map<String, String>>
  {
    /**
     * One map per iterator, cleared and refilled by every next(), so a returned row stays valid
     * only until the following call.
     */
    private final Map<String, String> data = new HashMap<>();

    private String[] row;
    private Throwable error;

    @Override
    public boolean hasNext()
    {
      if (row != null) return true;

      try
      {
        row = reader.readNext();
      }
      catch (IOException e)
      {
        // A read error is kept for next(), which rethrows it unchecked.
        error = e;
      }

      // A pending read error counts as a next element so that next() gets the chance to throw it.
      return row != null || error != null;
    }

    @Override
    public Map<String, String> next()
    {
      try
      {
        checkRow();
      }
      catch (RuntimeException e)
      {
        // The reader is closed when next() cannot produce a row, whether from a stored error or
        // from exhaustion.
        close();
        throw e;
      }

      Map<String, String> result = buildRow();
      row = null;
      return result;
    }

    private void checkRow()
    {
      if (error != null)
        throw GradeUtils.unchecked(error);

      if (row == null && !hasNext())
        throw new NoSuchElementException();
    }

    private Map<String, String> buildRow()
    {
      data.clear();
      // Pairs cells with header columns up to the shorter of the two. Header a,b,c with record 1,2
      // yields {a=1, b=2}, cells past the last column are dropped, and repeated column names keep
      // the later cell.
      for (int i = 0; i < columns.size() && row.length > i; i++)
        data.put(columns.get(i), row[i]);
      return data;
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    private void close()
    {
      try
      {
        reader.close();
      }
      catch (Exception e)
      {
        log.warn("could not close CSV stream", e);
      }
    }
  }

  private String urisafe(String s)
  {
    // Whitespace runs and plus signs become underscores, and the escapes %21, %27, %28, %29 and
    // %7E are decoded, so Unit Price+Tax%28net%29 becomes Unit_Price_Tax(net).
    return s.replaceAll("\t+", "_")
        .replaceAll("\n+", "_")
        .replaceAll("\\s+", "_")
        .replaceAll("\\+", "_")
        .replaceAll("\\%21", "!")
        .replaceAll("\\%27", "\'")
        .replaceAll("\\%28", "(")
        .replaceAll("\\%29", ")")
        .replaceAll("\\%7E", "~");
  }
}
