/*
 * Builds a tree of nodes that maps XML tag names to the classes that represent them, read by
 * reflection from annotations on those classes and their fields. A root node is made with the
 * constructor, and then buildChildren walks its class and recurses into each annotated member or
 * collection element type, adding one child per tag through addChild. Each node links to its
 * parent and keeps its children in a map keyed by tag name, so getChild can step from a node to
 * the node for a nested tag.
 */
package net.evledex.xmlparser;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

//==================================================================================================
//	Class
//==================================================================================================
public class SaxXmlPath {

// ******************************
// Inner Members
// ******************************

    final public HashMap<String, SaxXmlPath> children = new HashMap<String, SaxXmlPath> ();

// ******************************
// Members
// ******************************

    public String tagName = null;
    /**
     * Class whose structure is scanned by buildChildren to find this node's child tags.
     */
    public Class<? extends SaxXmlParsable> objectClass = null;
    /**
     * Set by buildChildren: true when objectClass extends ArrayList, false otherwise.
     */
    public Boolean isCollection = false;
    public SaxXmlParsable object = null;
    /**
     * Set by addChild; stays null on the root node.
     */
    public SaxXmlPath parent = null;

// ******************************
// Constructor
// ******************************

    public SaxXmlPath( String tagName, Class<? extends SaxXmlParsable> objectClass ) {
        // No children are built here; buildChildren must be called afterwards.
        this.tagName = tagName;
        this.objectClass = objectClass;
    }

// ******************************
// Methods
// ******************************

    public void buildChildren() {

        // Holds the child tag name; each branch resets it or assigns it before use.
        String lTagName = null;

        //------------------------------------------------------------------
        // If we are a collection, create the child
        //------------------------------------------------------------------

        if ( ArrayList.class.isAssignableFrom( objectClass ) ) {

            isCollection = true;

            // The element type is read from the direct superclass, so objectClass must itself
            // extend a parameterized ArrayList, such as a class Items extending ArrayList<Item>.
            ParameterizedType parameterizedType = (ParameterizedType) objectClass.getGenericSuperclass();
            Type[] fieldArgTypes = parameterizedType.getActualTypeArguments();
            if ( fieldArgTypes.length != 1 ) {
                return;
            }
            Class<?> templateClass = (Class<?>)fieldArgTypes[0];
            if ( templateClass == null ) {
                return;
            }
            // The element class's SaxXmlObject value becomes the child's tag; without that
            // annotation the collection node gets no children.
            SaxXmlObject lObject = templateClass.getAnnotation(SaxXmlObject.class);
            if ( lObject != null) {
                lTagName = lObject.value();
            }

            if ( lTagName != null ) {
                SaxXmlPath child = addChild( lTagName, (Class<? extends SaxXmlParsable>) templateClass );
                // Recursion continues into the element class and stops where a class has no
                // annotated members.
                child.buildChildren();
            }
            return;
        }

        isCollection = false;

        //------------------------------------------------------------------
        // Iterate over all the fields in the parent object
        // and build a collection, if needed.
        //------------------------------------------------------------------
        for ( Field field : objectClass.getDeclaredFields() ) {

            // getDeclaredFields lists only fields declared on objectClass, so inherited fields add
            // no children.
            Class classOfTheMember = field.getType();
            SaxXmlInclude xmlInclude = field.getAnnotation(SaxXmlInclude.class);

            // Collection fields are tested first, and their tag comes from the collection class's
            // annotation rather than the field, so SaxXmlInclude on such a field has no effect.
            if ( SaxXmlCollectionBase.class.isAssignableFrom( classOfTheMember ) ) {

                //------------------------------------------
                // We are in a collection. If its implemented
                // as a SaxXmlCollection, it will have an
                // object annotation with the name of the
                // TAG of the objects inside the collection.
                //------------------------------------------

                Annotation lAnnotation = classOfTheMember.getAnnotation( SaxXmlObject.class );
                if ( lAnnotation != null ) {
                    SaxXmlObject lObject = (SaxXmlObject) lAnnotation;
                    lTagName = lObject.value();
                } else {
                    lTagName = null;
                }

                if ( lTagName != null ) {
                    SaxXmlPath child = addChild( lTagName, (Class<? extends SaxXmlParsable>) classOfTheMember );
                    child.buildChildren();
                }

            } else if ( xmlInclude != null ) {

                // Reset so a tag found for an earlier field is not reused for this one.
                lTagName = null;

                SaxXmlTag xmlTag = field.getAnnotation(SaxXmlTag.class);
                if ( xmlTag != null ) {
                    lTagName = xmlTag.value();
                }

                // A field with SaxXmlInclude but no SaxXmlTag adds no child.
                if ( lTagName != null ) {
                    SaxXmlPath child = addChild( lTagName, (Class<? extends SaxXmlParsable>) classOfTheMember );
                    child.buildChildren();
                }

            }

        }

    }

    //-----------------------------------------------------------------------------------
    public SaxXmlPath addChild( String tagName, Class<? extends SaxXmlParsable> objectClass ) {

        SaxXmlPath path = new SaxXmlPath( tagName, objectClass );
        path.parent = this;

        // If the same tag is added twice, the later child replaces the earlier one in the map.
        children.put( path.tagName, path );
        return path;

    }

    //-----------------------------------------------------------------------------------
    public SaxXmlPath getChild( String tagName ) {
        // Returns null when no child has this tag.
        return children.get( tagName );
    }

}
