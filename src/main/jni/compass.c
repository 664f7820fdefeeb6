/*
 * libcompass: the native side of com.telrorix.compass.jni.CCJNI.
 *
 * Handles are pointers held in a jlong; 0 is none. Objects are set up with alloc then init and
 * torn down with release then free, as CCJNI.java documents.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CCJNI(ret, name) JNIEXPORT ret JNICALL Java_com_telrorix_compass_jni_CCJNI_##name

#define PTR(type, handle) ((type *) (intptr_t) (handle))
#define HANDLE(ptr) ((jlong) (intptr_t) (ptr))

/* An object type's alloc and free; its init and release do the rest. */
#define ALLOC_FREE(name, type) \
	CCJNI(jlong, name##_1alloc)(JNIEnv *env, jclass cls) \
	{ \
		return HANDLE(malloc(sizeof(type))); \
	} \
	CCJNI(void, name##_1free)(JNIEnv *env, jclass cls, jlong handle) \
	{ \
		free(PTR(type, handle)); \
	}

/* A type that init zeroes and release leaves alone. */
#define PLAIN_OBJECT(name, type) \
	ALLOC_FREE(name, type) \
	CCJNI(void, name##_1init)(JNIEnv *env, jclass cls, jlong handle) \
	{ \
		memset(PTR(type, handle), 0, sizeof(type)); \
	} \
	CCJNI(void, name##_1release)(JNIEnv *env, jclass cls, jlong handle) \
	{ \
	}

#define EARTH_RADIUS_M 6371000.0
#define DEG (M_PI / 180.0)

/* Distress gesture: presses that arm it, and shakes that raise the alarm. */
#define ARM_PRESSES 4
#define ARM_WINDOW_MS 5000
#define ARMED_FOR_MS 30000
#define SHAKE_SQR_ACCEL (19.6f * 19.6f)
#define PANIC_SHAKES 3
#define PANIC_WINDOW_MS 2000

/* Earth's field is 20 to 70 microtesla; the check takes the squared strength. */
#define FIELD_MIN_SQR 400.0f
#define FIELD_MAX_SQR 4900.0f

static float normalize_degrees(double degrees)
{
	double out = fmod(degrees, 360.0);

	if (out < 0)
		out += 360.0;
	/* A value just below 360 may round up to exactly 360 as a float. */
	return (float) out >= 360.0f ? 0.0f : (float) out;
}

static char *copy_jstring(JNIEnv *env, jstring src)
{
	const char *chars;
	char *out;

	if (src == NULL)
		return NULL;
	chars = (*env)->GetStringUTFChars(env, src, NULL);
	if (chars == NULL)
		return NULL;
	out = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, src, chars);
	return out;
}

/* ---- Location ---- */

typedef struct {
	float lat;
	float lon;
	float bearing;
	float speed;
	int has_bearing;
	int has_speed;
} location_t;

PLAIN_OBJECT(cmps_1location, location_t)

CCJNI(void, cmpss_1location_1set_1lat)(JNIEnv *env, jclass cls, jlong handle, jfloat lat)
{
	PTR(location_t, handle)->lat = lat;
}

CCJNI(jfloat, cmpss_1location_1get_1lat)(JNIEnv *env, jclass cls, jlong handle)
{
	return PTR(location_t, handle)->lat;
}

CCJNI(void, cmpss_1location_1set_1lon)(JNIEnv *env, jclass cls, jlong handle, jfloat lon)
{
	PTR(location_t, handle)->lon = lon;
}

CCJNI(jfloat, cmpss_1location_1get_1lon)(JNIEnv *env, jclass cls, jlong handle)
{
	return PTR(location_t, handle)->lon;
}

CCJNI(void, cmpss_1location_1set_1bearing)(JNIEnv *env, jclass cls, jlong handle, jfloat bearing)
{
	PTR(location_t, handle)->bearing = bearing;
	PTR(location_t, handle)->has_bearing = 1;
}

CCJNI(void, cmpss_1location_1set_1speed)(JNIEnv *env, jclass cls, jlong handle, jfloat speed)
{
	PTR(location_t, handle)->speed = speed;
	PTR(location_t, handle)->has_speed = 1;
}

/* ---- Router ---- */

typedef struct {
	int has_target;
	location_t target;
	int has_location;
	int kept_location;
	location_t location;
	jlong location_time;
	int has_mag_heading;
	float mag_heading;
} router_t;

typedef struct {
	int has_location;
	location_t location;
	int is_magnetic;
	int from_gps;
	float azimuth;
	float direction;
	float distance;
	float speed;
} router_state_t;

PLAIN_OBJECT(cmps_1router, router_t)

CCJNI(void, cmpss_1router_1update_1mag_1heading)(JNIEnv *env, jclass cls, jlong handle, jfloat heading)
{
	PTR(router_t, handle)->mag_heading = heading;
	PTR(router_t, handle)->has_mag_heading = 1;
}

CCJNI(void, cmpss_1router_1set_1target)(JNIEnv *env, jclass cls, jlong router_handle, jlong target_handle)
{
	router_t *router = PTR(router_t, router_handle);

	router->has_target = target_handle != 0;
	if (router->has_target)
		router->target = *PTR(location_t, target_handle);
}

CCJNI(void, cmpss_1router_1update_1location)(JNIEnv *env, jclass cls, jlong router_handle,
		jlong location_handle, jlong time)
{
	router_t *router = PTR(router_t, router_handle);

	/* A lost location keeps the last one for the distance and bearing to the target. */
	router->has_location = location_handle != 0;
	if (router->has_location) {
		router->location = *PTR(location_t, location_handle);
		router->kept_location = 1;
	}
	router->location_time = time;
}

CCJNI(jlong, cmps_1router_1get_1state)(JNIEnv *env, jclass cls, jlong router_handle, jlong now)
{
	router_t *router = PTR(router_t, router_handle);
	router_state_t *state = calloc(1, sizeof(router_state_t));
	double goal = 0.0;

	state->has_location = router->has_location;
	state->is_magnetic = router->has_mag_heading;
	if (router->has_location) {
		state->location = router->location;
		state->from_gps = router->location.has_bearing;
		if (router->location.has_speed)
			state->speed = router->location.speed;
	}
	if (router->kept_location && router->has_target) {
		double lat1 = router->location.lat * DEG, lat2 = router->target.lat * DEG;
		double dlat = lat2 - lat1, dlon = (router->target.lon - router->location.lon) * DEG;
		double h = sin(dlat / 2) * sin(dlat / 2)
			+ cos(lat1) * cos(lat2) * sin(dlon / 2) * sin(dlon / 2);

		state->distance = 2 * EARTH_RADIUS_M * atan2(sqrt(h), sqrt(1 - h));
		goal = normalize_degrees(atan2(sin(dlon) * cos(lat2),
				cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dlon)) / DEG);
		state->azimuth = goal;
	}
	if (state->is_magnetic)
		state->direction = normalize_degrees(goal - router->mag_heading);
	else if (state->from_gps)
		state->direction = normalize_degrees(goal - router->location.bearing);
	return HANDLE(state);
}

CCJNI(jint, cmps_1router_1state_1has_1location)(JNIEnv *env, jclass cls, jlong handle)
{
	return PTR(router_state_t, handle)->has_location;
}

CCJNI(void, cmps_1router_1state_1get_1location)(JNIEnv *env, jclass cls, jlong state_handle,
		jlong location_handle)
{
	*PTR(location_t, location_handle) = PTR(router_state_t, state_handle)->location;
}

CCJNI(jint, cmps_1router_1state_1direction_1is_1magnetic)(JNIEnv *env, jclass cls, jlong handle)
{
	return PTR(router_state_t, handle)->is_magnetic;
}

CCJNI(jint, cmps_1router_1state_1direction_1from_1gps)(JNIEnv *env, jclass cls, jlong handle)
{
	return PTR(router_state_t, handle)->from_gps;
}

CCJNI(jfloat, cmps_1router_1state_1get_1azimuth)(JNIEnv *env, jclass cls, jlong handle)
{
	return PTR(router_state_t, handle)->azimuth;
}

CCJNI(jfloat, cmps_1router_1state_1get_1direction)(JNIEnv *env, jclass cls, jlong handle)
{
	return PTR(router_state_t, handle)->direction;
}

CCJNI(jfloat, cmps_1router_1state_1get_1distance)(JNIEnv *env, jclass cls, jlong handle)
{
	return PTR(router_state_t, handle)->distance;
}

CCJNI(jfloat, cmps_1router_1state_1get_1speed)(JNIEnv *env, jclass cls, jlong handle)
{
	return PTR(router_state_t, handle)->speed;
}

CCJNI(void, cmps_1router_1state_1free)(JNIEnv *env, jclass cls, jlong handle)
{
	free(PTR(router_state_t, handle));
}

/* ---- Bookmark text: "[TITLE ]geo:LAT,LON", coordinates with 6 decimals ---- */

#define GEO_TAG "geo:"

typedef struct {
	char *title;
	float lat;
	float lon;
} bookmark_t;

/* Writes value with 6 decimals and a '.' separator, whatever the C locale says. */
static char *format_coordinate(char *out, float value)
{
	long long micro = llround(fabs((double) value) * 1e6);

	if (value < 0 && micro != 0)
		*out++ = '-';
	return out + sprintf(out, "%lld.%06lld", micro / 1000000, micro % 1000000);
}

/* Reads [-]DIGITS[.DIGITS]; returns the end, or NULL when no number starts at text. */
static const char *parse_coordinate(const char *text, double *value)
{
	double sign = 1.0, scale = 1.0;
	int digits = 0;

	*value = 0.0;
	if (*text == '-' || *text == '+')
		sign = (*text++ == '-') ? -1.0 : 1.0;
	for (; *text >= '0' && *text <= '9'; text++, digits++)
		*value = *value * 10 + (*text - '0');
	if (*text == '.')
		for (text++; *text >= '0' && *text <= '9'; text++, digits++)
			*value += (*text - '0') * (scale /= 10);
	*value *= sign;
	return digits > 0 ? text : NULL;
}

CCJNI(jstring, cmps_1hrt_1marshall)(JNIEnv *env, jclass cls, jstring title, jfloat lat, jfloat lon)
{
	char *title_chars = copy_jstring(env, title);
	size_t title_len = title_chars ? strlen(title_chars) + 1 : 0;
	char *text = malloc(title_len + sizeof(GEO_TAG) + 64), *end = text;
	jstring out;

	if (title_chars)
		end += sprintf(end, "%s ", title_chars);
	end = format_coordinate(stpcpy(end, GEO_TAG), lat);
	*end++ = ',';
	format_coordinate(end, lon);
	out = (*env)->NewStringUTF(env, text);
	free(text);
	free(title_chars);
	return out;
}

CCJNI(jlong, cmps_1hrt_1unmarshall)(JNIEnv *env, jclass cls, jstring src)
{
	char *text = copy_jstring(env, src), *tag, *newline;
	const char *end;
	double lat, lon;
	bookmark_t *bookmark = NULL;

	if (text == NULL)
		return 0;
	/* The form must stand on the first line; the title is what comes before the tag. */
	tag = strstr(text, GEO_TAG);
	newline = strchr(text, '\n');
	if (tag != NULL && (newline == NULL || tag < newline)
			&& (tag == text || tag[-1] == ' ')
			&& (end = parse_coordinate(tag + strlen(GEO_TAG), &lat)) != NULL && *end == ','
			&& (end = parse_coordinate(end + 1, &lon)) != NULL
			&& (*end == '\0' || *end == ' ' || *end == '\n' || *end == '\r' || *end == '\t')
			&& fabs(lat) <= 90.0 && fabs(lon) <= 180.0) {
		bookmark = malloc(sizeof(bookmark_t));
		bookmark->lat = (float) lat;
		bookmark->lon = (float) lon;
		bookmark->title = NULL;
		if (tag != text) {
			tag[-1] = '\0';
			bookmark->title = strdup(text);
		}
	}
	free(text);
	return HANDLE(bookmark);
}

CCJNI(void, cmps_1hrt_1bookmark_1free)(JNIEnv *env, jclass cls, jlong handle)
{
	bookmark_t *bookmark = PTR(bookmark_t, handle);

	free(bookmark->title);
	free(bookmark);
}

CCJNI(jstring, cmps_1hrt_1bookmark_1get_1title)(JNIEnv *env, jclass cls, jlong handle)
{
	const char *title = PTR(bookmark_t, handle)->title;

	return title ? (*env)->NewStringUTF(env, title) : NULL;
}

CCJNI(jfloat, cmps_1hrt_1bookmark_1get_1lat)(JNIEnv *env, jclass cls, jlong handle)
{
	return PTR(bookmark_t, handle)->lat;
}

CCJNI(jfloat, cmps_1hrt_1bookmark_1get_1lon)(JNIEnv *env, jclass cls, jlong handle)
{
	return PTR(bookmark_t, handle)->lon;
}

/* ---- CalleeLookup: numbers ranked by total call time, then by the latest call ---- */

typedef struct {
	char *number;
	jlong total_duration;
	jlong last_date;
} callee_t;

typedef struct {
	callee_t *callees;
	int count;
	int capacity;
} callee_lookup_t;

static int callee_ranks_before(const callee_t *a, const callee_t *b)
{
	if (a->total_duration != b->total_duration)
		return a->total_duration > b->total_duration;
	return a->last_date > b->last_date;
}

ALLOC_FREE(cmps_1callee_1lookup, callee_lookup_t)

CCJNI(void, cmps_1callee_1lookup_1init)(JNIEnv *env, jclass cls, jlong handle)
{
	memset(PTR(callee_lookup_t, handle), 0, sizeof(callee_lookup_t));
}

CCJNI(void, cmps_1callee_1lookup_1release)(JNIEnv *env, jclass cls, jlong handle)
{
	callee_lookup_t *lookup = PTR(callee_lookup_t, handle);

	while (lookup->count > 0)
		free(lookup->callees[--lookup->count].number);
	free(lookup->callees);
	lookup->callees = NULL;
	lookup->capacity = 0;
}

/* One call per push: number, name (unused), date in ms and duration in s. Keeps callees ranked. */
CCJNI(jint, cmpss_1callee_1lookup_1push_1call)(JNIEnv *env, jclass cls, jlong handle,
		jstring callee_number, jstring callee_name, jlong date, jlong duration)
{
	callee_lookup_t *lookup = PTR(callee_lookup_t, handle);
	char *number = copy_jstring(env, callee_number);
	callee_t entry;
	int i;

	if (number == NULL || *number == '\0') {
		free(number);
		return 1;
	}
	for (i = 0; i < lookup->count && strcmp(lookup->callees[i].number, number) != 0; i++)
		;
	if (i == lookup->count) {
		if (lookup->count == lookup->capacity) {
			lookup->capacity = lookup->capacity ? lookup->capacity * 2 : 16;
			lookup->callees = realloc(lookup->callees, lookup->capacity * sizeof(callee_t));
		}
		lookup->callees[lookup->count++] = (callee_t) { strdup(number), 0, date };
	}
	entry = lookup->callees[i];
	entry.total_duration += duration;
	if (date > entry.last_date)
		entry.last_date = date;
	/* The entry only gains rank, so it moves towards the front. */
	for (; i > 0 && callee_ranks_before(&entry, &lookup->callees[i - 1]); i--)
		lookup->callees[i] = lookup->callees[i - 1];
	lookup->callees[i] = entry;
	free(number);
	return 0;
}

/* ---- Dynamo: the configured number, then the lookup's numbers in rank order ---- */

typedef struct {
	int position;
} dynamo_t;

PLAIN_OBJECT(cmps_1dynamo, dynamo_t)

CCJNI(jstring, cmpss_1dynamo_1get_1number)(JNIEnv *env, jclass cls, jlong handle, jstring number,
		jlong lookup_handle)
{
	callee_lookup_t *lookup = PTR(callee_lookup_t, lookup_handle);
	int position = PTR(dynamo_t, handle)->position, i;
	char *configured = copy_jstring(env, number);
	const char *found = NULL;

	if (configured != NULL && position-- == 0)
		found = configured;
	for (i = 0; found == NULL && lookup != NULL && i < lookup->count; i++) {
		if (configured != NULL && strcmp(lookup->callees[i].number, configured) == 0)
			continue;
		if (position-- == 0)
			found = lookup->callees[i].number;
	}
	jstring out = found ? (*env)->NewStringUTF(env, found) : NULL;
	free(configured);
	return out;
}

CCJNI(void, cmpss_1dynamo_1reset)(JNIEnv *env, jclass cls, jlong handle)
{
	PTR(dynamo_t, handle)->position = 0;
}

CCJNI(void, cmpss_1dynamo_1next)(JNIEnv *env, jclass cls, jlong handle)
{
	PTR(dynamo_t, handle)->position++;
}

/* ---- Distress: four presses in 5 s arm it for 30 s; three shakes in 2 s raise panic ---- */

typedef struct {
	int last_held;
	jlong presses[ARM_PRESSES];
	int press_count;
	int armed;
	jlong armed_until;
	jlong shakes[PANIC_SHAKES];
	int shake_count;
} distress_t;

/* Keeps the latest times in a small array, oldest first. */
static void push_time(jlong *times, int size, int *count, jlong now)
{
	if (*count == size) {
		memmove(times, times + 1, (size - 1) * sizeof(jlong));
		(*count)--;
	}
	times[(*count)++] = now;
}

static int is_armed(const distress_t *distress, jlong now)
{
	return distress->armed && now <= distress->armed_until;
}

ALLOC_FREE(cmps_1distress, distress_t)

CCJNI(void, cmps_1distress_1init)(JNIEnv *env, jclass cls, jlong handle)
{
	memset(PTR(distress_t, handle), 0, sizeof(distress_t));
	PTR(distress_t, handle)->last_held = -1;
}

CCJNI(void, cmps_1distress_1release)(JNIEnv *env, jclass cls, jlong handle)
{
}

CCJNI(void, cmpss_1distress_1update_1alert_1button)(JNIEnv *env, jclass cls, jlong handle,
		jint held, jlong now)
{
	distress_t *distress = PTR(distress_t, handle);

	if (held == distress->last_held)
		return;
	distress->last_held = held;
	push_time(distress->presses, ARM_PRESSES, &distress->press_count, now);
	if (distress->press_count == ARM_PRESSES && now - distress->presses[0] <= ARM_WINDOW_MS) {
		distress->armed = 1;
		distress->armed_until = now + ARMED_FOR_MS;
	}
}

CCJNI(void, cmpss_1distress_1update_1acceleration)(JNIEnv *env, jclass cls, jlong handle,
		jfloat x, jfloat y, jfloat z, jlong now)
{
	distress_t *distress = PTR(distress_t, handle);

	if (is_armed(distress, now) && x * x + y * y + z * z > SHAKE_SQR_ACCEL)
		push_time(distress->shakes, PANIC_SHAKES, &distress->shake_count, now);
}

CCJNI(jint, cmpss_1distress_1armed)(JNIEnv *env, jclass cls, jlong handle, jlong now)
{
	return is_armed(PTR(distress_t, handle), now);
}

CCJNI(void, cmpss_1distress_1reset)(JNIEnv *env, jclass cls, jlong handle)
{
	distress_t *distress = PTR(distress_t, handle);

	distress->press_count = 0;
	distress->armed = 0;
	distress->shake_count = 0;
}

CCJNI(jint, cmpss_1distress_1panic)(JNIEnv *env, jclass cls, jlong handle, jlong now)
{
	distress_t *distress = PTR(distress_t, handle);

	return distress->shake_count == PANIC_SHAKES && now - distress->shakes[0] <= PANIC_WINDOW_MS;
}

/* ---- ScreenFilter: big turns at once, small ones half way ---- */

typedef struct {
	float min_distance;
	float current;
	int has_value;
} screen_filter_t;

ALLOC_FREE(cmps_1screen_1filter, screen_filter_t)

CCJNI(void, cmps_1screen_1filter_1init)(JNIEnv *env, jclass cls, jlong handle, jfloat min_distance)
{
	screen_filter_t *filter = PTR(screen_filter_t, handle);

	filter->min_distance = min_distance;
	filter->current = 0;
	filter->has_value = 0;
}

CCJNI(void, cmps_1screen_1filter_1release)(JNIEnv *env, jclass cls, jlong handle)
{
}

CCJNI(jfloat, cmpss_1screen_1filter_1pass)(JNIEnv *env, jclass cls, jlong handle, jfloat rotation)
{
	screen_filter_t *filter = PTR(screen_filter_t, handle);
	double value = normalize_degrees(rotation);
	/* The signed gap the shorter way round, in [-180, 180). */
	double gap = normalize_degrees(value - filter->current + 180.0) - 180.0;

	if (!filter->has_value || fabs(gap) >= filter->min_distance)
		filter->current = value;
	else
		filter->current = normalize_degrees(filter->current + gap / 2);
	filter->has_value = 1;
	return filter->current;
}

CCJNI(void, cmpss_1screen_1filter_1reset)(JNIEnv *env, jclass cls, jlong handle)
{
	PTR(screen_filter_t, handle)->current = 0;
	PTR(screen_filter_t, handle)->has_value = 0;
}

CCJNI(jfloat, cmpss_1screen_1filter_1get_1current)(JNIEnv *env, jclass cls, jlong handle)
{
	return PTR(screen_filter_t, handle)->current;
}

/* ---- CompassMath ---- */

CCJNI(jfloat, cmps_1sanitize_1lat)(JNIEnv *env, jclass cls, jfloat lat)
{
	if (isnan(lat))
		return 0;
	return lat < -90 ? -90 : (lat > 90 ? 90 : lat);
}

CCJNI(jfloat, cmps_1sanitize_1lon)(JNIEnv *env, jclass cls, jfloat lon)
{
	if (isnan(lon))
		return 0;
	if (lon < -180 || lon > 180)
		lon = normalize_degrees(lon + 180.0) - 180.0;
	return lon;
}

/* A compass (magnetic) direction is the true azimuth less the east declination. */
CCJNI(jfloat, cmps_1azimuth_1to_1direction)(JNIEnv *env, jclass cls, jfloat azimuth, jint declination)
{
	return normalize_degrees((double) azimuth - declination);
}

CCJNI(jfloat, cmps_1magnetic_1field_1sqr_1strength)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
	return x * x + y * y + z * z;
}

CCJNI(jint, cmps_1sqr_1magnetic_1field_1valid)(JNIEnv *env, jclass cls, jfloat strength)
{
	return strength >= FIELD_MIN_SQR && strength <= FIELD_MAX_SQR;
}
