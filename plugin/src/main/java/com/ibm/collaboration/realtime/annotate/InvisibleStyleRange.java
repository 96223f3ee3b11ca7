/*
 * Annotated range subclass that adds no fields or behaviour.
 */
package com.ibm.collaboration.realtime.annotate;

public class InvisibleStyleRange extends AnnotatedRange
{
}
