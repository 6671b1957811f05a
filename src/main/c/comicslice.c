/*
 * comicslice: finds the panels of a rage comic page for RageComicFragment.
 *
 * A page is panels with dark borders on a light background. A pixel is background when all
 * three colour bytes are >= LIGHT (alpha is ignored, and the test is the same for every channel,
 * so R,G,B,A and B,G,R,A byte orders give the same result). A piece of the page is trimmed to its
 * content's bounding box, then split along full-width gutter rows; if it has none, along
 * full-height gutter columns; if it has neither, it is a panel. Pieces are kept on an explicit
 * stack (no recursion) and popped top-to-bottom, left-to-right, so panels come out in reading
 * order. A piece narrower or shorter than max(16 px, 1/10 of the page's smaller side) is a speck
 * and is dropped (every part of it would be smaller still). Fewer than two panels means none.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define LIGHT 200       /* channel value from which a colour byte counts as light */
#define MIN_PANEL 16    /* absolute minimum panel side, in pixels */

typedef struct { int x0, y0, x1, y1; } Box;             /* right/bottom exclusive */
typedef struct { Box *v; size_t n, cap; } Boxes;

static int push(Boxes *b, int x0, int y0, int x1, int y1)
{
	if (b->n == b->cap) {
		size_t cap = b->cap ? b->cap * 2 : 32;
		Box *v = realloc(b->v, cap * sizeof *v);
		if (v == NULL)
			return 0;
		b->v = v;
		b->cap = cap;
	}
	b->v[b->n].x0 = x0;
	b->v[b->n].y0 = y0;
	b->v[b->n].x1 = x1;
	b->v[b->n].y1 = y1;
	b->n++;
	return 1;
}

/* 1 when pixel i is ink (not background). bpp 6: 4 bytes, colour then alpha; bpp 4: RGB_565 LE. */
static int ink(const unsigned char *px, int bpp, size_t i)
{
	if (bpp == 6) {
		const unsigned char *p = px + i * 4;
		return p[0] < LIGHT || p[1] < LIGHT || p[2] < LIGHT;
	} else {
		unsigned v = px[i * 2] | (px[i * 2 + 1] << 8);
		unsigned a = v >> 11, g = (v >> 5) & 63, b = v & 31;
		/* widen to 8 bits the way Android does */
		return ((a << 3) | (a >> 2)) < LIGHT || ((g << 2) | (g >> 4)) < LIGHT
			|| ((b << 3) | (b >> 2)) < LIGHT;
	}
}

/* Number of runs of set flags in f[a..b). */
static int count_runs(const unsigned char *f, int a, int b)
{
	int i, n = 0;
	for (i = a; i < b; i++)
		if (f[i] && (i == a || !f[i - 1]))
			n++;
	return n;
}

/*
 * Pushes each run of set flags in f[a..b) as a piece, last run first so that the first run is
 * popped first. Row runs span columns [c0,c1); column runs span rows [c0,c1).
 */
static int push_runs(Boxes *todo, const unsigned char *f, int a, int b, int c0, int c1, int rows)
{
	int i = b - 1, end;
	while (i >= a) {
		while (i >= a && !f[i])
			i--;
		if (i < a)
			break;
		end = i + 1;
		while (i >= a && f[i])
			i--;
		if (!(rows ? push(todo, c0, i + 1, c1, end) : push(todo, i + 1, c0, end, c1)))
			return 0;
	}
	return 1;
}

/* Appends the panels of a w x h page to out, in reading order. Returns 0 when out of memory. */
static int slice(const unsigned char *px, int bpp, int w, int h, Boxes *out)
{
	int min = (w < h ? w : h) / 10;
	unsigned char *rows = calloc(h, 1), *cols = calloc(w, 1);  /* "has ink" per row / column */
	Boxes todo = { NULL, 0, 0 };
	int ok = rows != NULL && cols != NULL && push(&todo, 0, 0, w, h);

	if (min < MIN_PANEL)
		min = MIN_PANEL;

	while (ok && todo.n > 0) {
		Box b = todo.v[--todo.n];
		int x, y, x0, y0, x1, y1;

		memset(rows + b.y0, 0, b.y1 - b.y0);
		memset(cols + b.x0, 0, b.x1 - b.x0);
		for (y = b.y0; y < b.y1; y++)
			for (x = b.x0; x < b.x1; x++)
				if (ink(px, bpp, (size_t)y * w + x))
					rows[y] = cols[x] = 1;

		/* trim background margins to the content's bounding box */
		for (y0 = b.y0; y0 < b.y1 && !rows[y0]; y0++)
			;
		if (y0 == b.y1)
			continue;       /* blank piece */
		for (y1 = b.y1; !rows[y1 - 1]; y1--)
			;
		for (x0 = b.x0; !cols[x0]; x0++)
			;
		for (x1 = b.x1; !cols[x1 - 1]; x1--)
			;
		if (x1 - x0 < min || y1 - y0 < min)
			continue;       /* speck */

		/* split along gutter rows, else along gutter columns, else it is a panel */
		if (count_runs(rows, y0, y1) > 1)
			ok = push_runs(&todo, rows, y0, y1, x0, x1, 1);
		else if (count_runs(cols, x0, x1) > 1)
			ok = push_runs(&todo, cols, x0, x1, y0, y1, 0);
		else
			ok = push(out, x0, y0, x1, y1);
	}

	free(rows);
	free(cols);
	free(todo.v);
	return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_cytetec_ragecomics_RageComicFragment_supportsNativeGraphics(JNIEnv *env, jobject self)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_cytetec_ragecomics_RageComicFragment_isDebuggingSlice(JNIEnv *env, jobject self)
{
	return JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL
Java_com_cytetec_ragecomics_RageComicFragment_sliceBytes(JNIEnv *env, jobject self,
		jbyteArray pixels, jint width, jint height, jint bpp)
{
	int size = bpp == 6 ? 4 : bpp == 4 ? 2 : 0;   /* bytes per pixel */
	Boxes panels = { NULL, 0, 0 };
	jclass cls;
	jmethodID ctor;
	jobjectArray result;
	jsize n, i;

	if (pixels == NULL || size == 0)
		return NULL;
	if (width > 0 && height > 0) {
		jbyte *px;
		int ok;

		if ((*env)->GetArrayLength(env, pixels) < (long long)width * height * size)
			return NULL;
		px = (*env)->GetByteArrayElements(env, pixels, NULL);
		if (px == NULL)
			return NULL;    /* OutOfMemoryError pending */
		ok = slice((const unsigned char *)px, bpp, width, height, &panels);
		(*env)->ReleaseByteArrayElements(env, pixels, px, JNI_ABORT);
		if (!ok) {
			free(panels.v);
			cls = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
			if (cls != NULL)
				(*env)->ThrowNew(env, cls, "comicslice");
			return NULL;
		}
	}

	n = panels.n < 2 ? 0 : (jsize)panels.n;   /* one panel is just the whole comic */
	result = NULL;
	cls = (*env)->FindClass(env, "android/graphics/Rect");
	ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "(IIII)V") : NULL;
	if (ctor != NULL)
		result = (*env)->NewObjectArray(env, n, cls, NULL);
	for (i = 0; result != NULL && i < n; i++) {
		Box *b = &panels.v[i];
		jobject rect = (*env)->NewObject(env, cls, ctor, b->x0, b->y0, b->x1, b->y1);
		if (rect == NULL) {
			result = NULL;  /* exception pending */
			break;
		}
		(*env)->SetObjectArrayElement(env, result, i, rect);
		(*env)->DeleteLocalRef(env, rect);
	}
	free(panels.v);
	return result;
}
