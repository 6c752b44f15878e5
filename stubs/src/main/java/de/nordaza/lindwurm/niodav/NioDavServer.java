// Stand-in for the outside library de.nordaza.lindwurm.niodav, written from its callers in this
// project: a small WebDAV server over any NIO path, on localhost.
package de.nordaza.lindwurm.niodav;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.nordaza.kleinod.text.Strings;
import de.nordaza.unchecked.Filess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import static de.nordaza.unchecked.Unchecked.u;

/**
 * Serves root over WebDAV: OPTIONS, PROPFIND (depth 0 and 1), GET, HEAD, PUT, DELETE, MKCOL and
 * MOVE.
 */
public class NioDavServer {

  private final Path root;
  private final int port;
  private HttpServer server;

  public NioDavServer( Path root, int port ) {
    this.root = root;
    this.port = port;
  }

  /**
   * Creates root if it is missing.
   */
  public NioDavServer start() {
    Filess.createDirectories( root );
    server = u( () -> HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 ) );
    server.createContext( "/", this::handle );
    server.start();
    return this;
  }

  public void stop() {
    server.stop( 0 );
  }

  public int getPort() {
    return port;
  }

  private void handle( HttpExchange ex ) throws IOException {
    try ( ex ) {
      try {
        serve( ex );
      } catch ( NoSuchFileException e ) {
        // the resource, or for PUT, MKCOL and MOVE its parent
        ex.sendResponseHeaders( "GET HEAD PROPFIND DELETE".contains( ex.getRequestMethod() ) ? 404 : 409, -1 );
      } catch ( FileAlreadyExistsException e ) {
        ex.sendResponseHeaders( "MKCOL".equals( ex.getRequestMethod() ) ? 405 : 412, -1 );
      } catch ( IOException | RuntimeException e ) {
        ex.sendResponseHeaders( 500, -1 );
      }
    }
  }

  private void serve( HttpExchange ex ) throws IOException {
    Path path = resolve( ex.getRequestURI().getPath() );
    switch ( ex.getRequestMethod() ) {
      case "OPTIONS":
        ex.getResponseHeaders().add( "DAV", "1" );
        ex.getResponseHeaders().add( "Allow", "OPTIONS, PROPFIND, GET, HEAD, PUT, DELETE, MKCOL, MOVE" );
        ex.sendResponseHeaders( 200, -1 );
        break;
      case "PROPFIND":
        propfind( ex, path );
        break;
      case "GET":
      case "HEAD":
        get( ex, path );
        break;
      case "PUT":
        boolean existed = Files.exists( path );
        try ( InputStream in = ex.getRequestBody(); OutputStream out = Files.newOutputStream( path ) ) {
          in.transferTo( out );
        }
        ex.sendResponseHeaders( existed ? 204 : 201, -1 );
        break;
      case "DELETE":
        delete( path );
        ex.sendResponseHeaders( 204, -1 );
        break;
      case "MKCOL":
        // Any request body is ignored, while WebDAV answers a MKCOL body it does not understand
        // with 415.
        Files.createDirectory( path );
        ex.sendResponseHeaders( 201, -1 );
        break;
      case "MOVE":
        Path target = resolve( URI.create( ex.getRequestHeaders().getFirst( "Destination" ) ).getPath() );
        boolean replaced = Files.exists( target );
        if ( "F".equals( ex.getRequestHeaders().getFirst( "Overwrite" ) ) ) {
          Files.move( path, target );
        } else {
          // When the target is a non-empty directory, REPLACE_EXISTING fails and the client gets
          // 500, where WebDAV deletes the target first and then moves.
          Files.move( path, target, StandardCopyOption.REPLACE_EXISTING );
        }
        ex.sendResponseHeaders( replaced ? 204 : 201, -1 );
        break;
      default:
        ex.sendResponseHeaders( 405, -1 );
    }
  }

  private Path resolve( String uriPath ) {
    Path ret = root;
    for ( String name : uriPath.split( "/" ) ) {
      if ( !name.isEmpty() ) {
        ret = ret.resolve( name );
      }
    }
    return ret;
  }

  private void get( HttpExchange ex, Path path ) throws IOException {
    if ( Files.isDirectory( path ) ) {
      ex.sendResponseHeaders( 405, -1 );
      return;
    }
    byte[] content = Files.readAllBytes( path );
    ex.sendResponseHeaders( 200, ex.getRequestMethod().equals( "HEAD" ) ? -1 : content.length );
    if ( !ex.getRequestMethod().equals( "HEAD" ) ) {
      ex.getResponseBody().write( content );
    }
  }

  /**
   * The request body is never read, so a PROPFIND that asks for particular properties gets the
   * same three as any other, unlike WebDAV, where the body chooses them.
   */
  private void propfind( HttpExchange ex, Path path ) throws IOException {
    String href = ex.getRequestURI().getRawPath();
    StringBuilder xml = new StringBuilder( "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n" );
    response( xml, href, Files.readAttributes( path, BasicFileAttributes.class ) );
    // A missing Depth header or Depth infinity lists only the direct children, as depth 1 does,
    // while WebDAV treats a missing Depth as infinity and lists the whole tree.
    if ( Files.isDirectory( path ) && !"0".equals( ex.getRequestHeaders().getFirst( "Depth" ) ) ) {
      try ( DirectoryStream<Path> kids = Files.newDirectoryStream( path ) ) {
        for ( Path kid : kids ) {
          String name = u( () -> new URI( null, null, "/" + kid.getFileName(), null ) ).getRawPath().substring( 1 );
          response( xml, ( href.endsWith( "/" ) ? href : href + "/" ) + name, Files.readAttributes( kid, BasicFileAttributes.class ) );
        }
      }
    }
    byte[] body = Strings.getBytes( xml.append( "</D:multistatus>\n" ).toString() );
    ex.getResponseHeaders().add( "Content-Type", "application/xml; charset=utf-8" );
    ex.sendResponseHeaders( 207, body.length );
    ex.getResponseBody().write( body );
  }

  private static void response( StringBuilder xml, String href, BasicFileAttributes attrs ) {
    xml.append( "<D:response><D:href>" ).append( href ).append( "</D:href><D:propstat><D:prop>" )
       .append( attrs.isDirectory() ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/>" )
       .append( "<D:getcontentlength>" ).append( attrs.size() ).append( "</D:getcontentlength>" )
       .append( "<D:getlastmodified>" )
       .append( DateTimeFormatter.RFC_1123_DATE_TIME.format( attrs.lastModifiedTime().toInstant().atZone( ZoneOffset.UTC ) ) )
       .append( "</D:getlastmodified></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n" );
  }

  private static void delete( Path path ) throws IOException {
    if ( Files.isDirectory( path ) ) {
      try ( DirectoryStream<Path> kids = Files.newDirectoryStream( path ) ) {
        for ( Path kid : kids ) {
          delete( kid );
        }
      }
    }
    Files.delete( path );
  }
}
